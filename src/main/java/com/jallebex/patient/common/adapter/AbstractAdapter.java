/*
 * Base list adapter whose subclasses supply the data list and the context; it adds helpers for
 * inflating, toasts, strings and loading row images from URLs. Images are first looked up in a
 * static URL-keyed cache of weakly held drawable states, shared by all adapters. On a miss the
 * image is downloaded, and once shown it is added to that cache. Each image view's tag holds the
 * URL it should show, and the download callback checks that tag before changing the view.
 */
package com.jallebex.patient.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractAdapter<T> extends BaseAdapter{
	
	private static final String TAG="lankr_adapter_tag";
	
	/**
	 * Weak references let the drawable states be reclaimed, so a key that was cached can later
	 * give no hit.
	 */
	static final HashMap<String, WeakReference<Drawable.ConstantState>> IMAGE_CACHES=new HashMap<String, WeakReference<Drawable.ConstantState>>();
	
	protected Gson gson=new Gson();
	
	public LayoutInflater getInflater(){
		return (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public DisplayMetrics getDisplayMetrics(){
		return getContext().getResources().getDisplayMetrics();
	}
	
	public static String getNotNullStringValue(String value){
		return value==null?"":value;
	}
	
	public void tips(String value){
		Toast.makeText(getContext(), value, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, giving zero rows.
		return getData()==null?0:getData().size();
	}
	
	protected <P extends View> P castView(View view,int id,Class<P> pClass){
		// A null row view returns null instead of throwing.
		return view==null?null:pClass.cast(view.findViewById(id));
	}
	
	public abstract List<T> getData();
	
	public abstract Context getContext();
	
	public String getString(int id){
		return getContext().getString(id);
	}
	
	
	public void displayImage(ImageView img,final String url, final int def_res,int h,int w){
		final ImageView view=img;
		// The tag is set first. If the row is later rebound to URL B, an older callback for URL A
		// sees tag B and neither shows nor caches its result.
		img.setTag(url);
		img.setOnClickListener(BaseActivity.imageZoom);
		Drawable dr= getCachedDrawable(url);
		if(dr!=null){
			// A cache hit is applied at once, with no download.
			img.setImageDrawable(dr);
		}else{
			 ImageDownloader loader=new ImageDownloader(new TaskCallBack() {
				@Override
				public void callback(Object result) {
					// A reused row may already show another URL; only the one it was last given is shown.
					if(view!=null && url!=null && url.equals(view.getTag())){
						if(result instanceof Bitmap){
							BitmapDrawable drawable=new BitmapDrawable(Resources.getSystem(),(Bitmap)result);
							AbstractAdapter.IMAGE_CACHES.put(url, new  WeakReference<Drawable.ConstantState>(drawable.getConstantState()));
							view.setImageDrawable(drawable);
						}else{
							// Any non-Bitmap result shows the default resource.
							view.setImageResource(def_res);
						}
					}
				}
			});
			 
			loader.setMaxShowingHeight(100);
			 
			loader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR,new String[]{url});
		}
	}
	
	public void displayImage(ImageView img,final String url, final int def_res){
		// Passes 0 for both h and w.
		displayImage(img, url, def_res, 0, 0);
	}
	
	/**获取缓存*/
	private Drawable getCachedDrawable(String url){
		// Returns null both for a URL never cached and for one whose state was collected;
		// newDrawable gives each view its own drawable built from the shared state.
		final WeakReference<Drawable.ConstantState> constantState = IMAGE_CACHES.get(url);
		if(constantState!=null){
			final Drawable.ConstantState entry=constantState.get();
			if(entry!=null){
				return entry.newDrawable();
			}
		}
		return null;
	}
	
	public void log(String message){
		Log.i(TAG, message);
	}
}
