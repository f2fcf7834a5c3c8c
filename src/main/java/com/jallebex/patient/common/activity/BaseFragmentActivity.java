/*
 * Gives FragmentActivity subclasses the same helpers as the plain base activity: toasts, logging,
 * loading views, a lazily created progress dialog, an alert with a single button, a dial shortcut
 * and background image loading. Its Gson and imageZoom are static and separate from the plain base
 * activity's. It has no broadcast for closing several activities at once.
 */
package com.jallebex.patient.common.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.OnViewImage;

public class BaseFragmentActivity extends FragmentActivity {

	private static final String TAG = "LANKR_ACTIVITY";
	
	protected static Gson gson=new Gson();
	public static OnViewImage imageZoom=new OnViewImage();
	
	static{
		// Outside-hide is always switched on for this class's zoom handler.
		imageZoom.setOutSideHide(true);
	}
	
	protected DisplayMetrics getDisplay_2(){
		return this.getResources().getDisplayMetrics();
	}
	
	public void tips(String value){
		Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
	}
	
	public void showLoading(int id){
		View v= findViewById(id);
		if(null!=v){
			v.setVisibility(View.VISIBLE);
		}
	}
	
	public LayoutInflater getInflater(){
		return (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void hideLoading(int id){
		View v= findViewById(id);
		if(null!=v){
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null lookup returns null, and a view of another type throws ClassCastException.
	 */
	protected <T extends View> T castFromContentView(int id,Class<T> tClass){
		return tClass.cast(findViewById(id));
	}
	
	public String nullFilterValue(String value){
		return (null==value)?"":value;
	}
	
	
	/**
	 * The download runs on ImageDownloader's THREAD_POOL_EXECUTOR. Only a Bitmap result changes
	 * the view, setting its background, its tag to the URL, and its zoom click handler.
	 */
	public  void displayImage(final View view, final String url){
		new ImageDownloader(new TaskCallBack() {
			
			@Override
			public void callback(Object result) {
				if(result instanceof Bitmap){
					view.setBackgroundDrawable(new BitmapDrawable(getApplicationContext().getResources(),(Bitmap)result));
					view.setTag(url);
					view.setOnClickListener(imageZoom);
				}
			}
		}).executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR,new String[]{url});
	}
	
	public void backHistory(View ev){
		 onBackPressed();
	}
	
	private ProgressDialog dialog;
	
	/**
	 * The dialog is reused across calls and is not shown once the activity is finishing.
	 */
	public void showLoading() {
		if(null==dialog){
			dialog=new ProgressDialog(this);
		}
		dialog.setMessage(getResources().getString(R.string.show_loading));
		
		if(!this.isFinishing()){
			dialog.show();
		}
	}
	
	/**
	 * Does nothing when no dialog was ever created.
	 */
	public void hideLoading() {
		if(null!=dialog){
			dialog.dismiss();
		}
	}
	
	/**
	 * Opens the dialer with the configured number instead of calling; without telephony a toast is
	 * shown.
	 */
	public void phone(View ev){
		if (isTelephonyEnabled()) {
			   Intent intent = new Intent(Intent.ACTION_DIAL);
			   intent.setData(Uri.parse("tel:"+getResources().getString(R.string.phone_number)));
			   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			   startActivity(intent);
			}else
			{
				tips(getResources().getString(R.string.not_phone_service));
			}
	}
	
	private boolean isTelephonyEnabled(){
	     TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	     // A null TelephonyManager and PHONE_TYPE_NONE both mean no telephony.
	     return tm!=null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	public void log(String message){
		Log.i(TAG, message);
	}
	
	public void alert(String title){
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle(nullFilterValue(title));
		// The single button only dismisses the dialog.
		builder.setPositiveButton(getResources().getString(R.string.knows_txt), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	public boolean isNetWorkOk(){
		// True only for WIFI.
		return GlobalEnvironment.getEnv().getNetworkType() == GlobalEnvironment.NetworkType.WIFI;
	}
	
	
	
}
