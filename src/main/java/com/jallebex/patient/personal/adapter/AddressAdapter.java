/*
 * Binds a list of Address records to rows showing name, phone, full address and a default marker,
 * and turns the row buttons into address actions. getView fills a reused ViewHolder from the list.
 * The edit button hands the row's Address to the subclass through modifyUser. The delete button
 * asks for confirmation, then calls PersonalService and drops the row on success. The adapter
 * keeps the caller's List object rather than a copy, so removals and default resets made here also
 * change the caller's list.
 */
package com.jallebex.patient.personal.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jallebex.patient.R;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.Address;
import com.jallebex.patient.personal.model.LogisticTransferData;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class AddressAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<Address> mAddresses;  //要绑定的List
	private LayoutInflater inflater;
	/**
	 * Holds the Address last bound by getView or picked by setDefault; getData returns it, so its
	 * value depends on which row was handled last.
	 */
	private Address addr;
	private String cityCode;  //城市ID
	/**
	 * Its only use here is to receive the address passed to setDefault.
	 */
	LogisticTransferData trans=new LogisticTransferData();
	/**
	 * When true, getView hides the delete button and attaches no listener to it.
	 */
	private Boolean isSelect=false;  //默认值
	
	/**
	 * 
	 * @param context
	 * @param addrs
	 * @param citycode
	 * @param isselect~~ 为true时不显示删除按钮
	 */
	public AddressAdapter(Context context,List<Address> addrs,String citycode,Boolean isselect) {
		mContext = context;
		mAddresses = addrs;
		cityCode=citycode;
		isSelect=isselect;
		
		Log.i("mADD", mAddresses.size()+"citycode"+cityCode);
		inflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return mAddresses.size();
	}
	@Override
	public Object getItem(int position) {
		return mAddresses.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@SuppressLint({ "InflateParams", "ResourceAsColor" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		addr = mAddresses.get(position);  //本次要加载的Address item
		ViewHolder holder;
		// Views are looked up once per inflated row and cached in its tag; reused rows keep the
		// holder, so every view below is reset on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.address_item_layout, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.default_icon = (TextView) convertView.findViewById(R.id.default_txt);  // 默认
			holder.name = (TextView) convertView.findViewById(R.id.name);   //姓名
			holder.action = (TextView) convertView.findViewById(R.id.action);  // 编辑
			holder.phone = (TextView) convertView.findViewById(R.id.phone);   //手机号
			holder.address = (TextView) convertView.findViewById(R.id.address); // 地址
			holder.action_dele = (TextView) convertView
				.findViewById(R.id.action_dele); // 删除
			holder.cb = (RadioButton) convertView.findViewById(R.id.default_select_cb);
			holder.cb.setTag(addr);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(addr.getName());
		// Only 1 counts as default; any other value unchecks the button and hides the default
		// label.
		int isDefaultaddr=addr.getIsDefault();
		if(isDefaultaddr==1) {
			holder.cb.setChecked(true);
			holder.default_icon.setVisibility(View.VISIBLE);
		}else{
			holder.cb.setChecked(false);
			holder.default_icon.setVisibility(View.GONE);
		}
		holder.phone.setText(addr.getMobile());
		// The full address is parsed as HTML, so any tags in it render as formatting rather than
		// text.
		holder.address.setText(Html.fromHtml(addr.getFullAddress()));
		if(isSelect){
			holder.action_dele.setVisibility(View.GONE);
		}else{
			// needLogin returns false here and true for the edit button below.
			holder.action_dele.setOnClickListener(new LoginEvent() {
				@Override
				public boolean needLogin() {
					return false;
				}
				@Override
				public void eventClick(View v) {
					deleAdress(position);
				}
			});
		}
		
		//修改点击事件
		holder.action.setOnClickListener(new LoginEvent() {
			@Override
			public boolean needLogin() {
				return true;
			}
			@Override
			public void eventClick(View v) {
				toREviseAddress(position);
			}
		});
		
		return convertView;
	}
	
	public void toREviseAddress(int position){  //toREviseAddress 带上参数进入修改地址页面
		Address address = mAddresses.get(position);
		modifyUser(address);
	}
	
	public abstract void modifyUser(Address address);  //供子类覆盖修改的抽象方法
	
	
	/**
	 * Only the confirm button sends the delete request, keyed by the address's getIdex value;
	 * cancel just closes the dialog.
	 */
	public void deleAdress(int position){  //删除地址
		Address address = mAddresses.get(position);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.address_msg_confirm);
		builder.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
		});
		builder.setPositiveButton(R.string.btn_sure,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if (address != null) {
						new PersonalService(mContext).deleteAddr(
							address.getIdex(), new TaskCallBack<ReturnData>() {
								@Override
								public void callback(ReturnData t) {
									// On success, the row at the captured position is removed and
									// the list redrawn. On failure, the server's message is shown
									// if there is one, otherwise a generic failure text.
									if (t != null && t.isOk()) {
										Toast.makeText(mContext,R.string.delete_success, Toast.LENGTH_LONG)
												.show();
										mAddresses.remove(position);
										notifyDataSetChanged();
									}else if (t != null && t.getMsg()!= null){
										Toast.makeText(mContext,t.getMsg(), Toast.LENGTH_LONG).show();
									}else {
										Toast.makeText(mContext,R.string.delete_fail, Toast.LENGTH_LONG).show();
									}
								}
							});
					}
				}
		});
		builder.create().show();
	}
	
	public Address getData() {
		return addr;
	}
	
	/**
	 * Only a successful reply updates the list through resetDefault, so the local default flags
	 * stay unchanged when the request fails.
	 */
	private void setDefault(final RadioButton view, final int position) {
		addr = mAddresses.get(position);  //本次要操作的Address item
		trans.setAddress(addr);
		Log.i("TAG", position+addr.getName());
		new PersonalService(mContext).setDefaultAddr(addr.getIdex(),
			new TaskCallBack<ReturnData>() {
				@Override
				public void callback(ReturnData t) {
					if (t != null && t.isOk()) {
						Toast.makeText(mContext, R.string.address_set_success,
								Toast.LENGTH_LONG).show();
						resetDefault(view,position);
					}else{
						Toast.makeText(mContext, R.string.address_set_fail,
								Toast.LENGTH_LONG).show();
					}
					
				}
			});
	}
	
	/**
	 * An 11-digit number becomes its first 3 digits, then ****, then its last 4; input shorter
	 * than 7 characters makes substring throw.
	 */
	private String setMobile(String mobile){
		//保留手机号前3位和第8位起的部分，中间4位用****代替
		String maskNumber=mobile.substring(0,3)+"****"+mobile.substring(7,mobile.length());
		return maskNumber;
	}
	
	private void resetDefault(final RadioButton view,final int mPosition) {  //当前选择 mPosition
		/**
		 * mAddresses.get(mPosition)设为默认地址，
		 * mPosition之外，其余Address设为不默认
		 */
		List<Address> addresses = new ArrayList<Address>();
		// With three rows and mPosition 1, the flags become 0, 1, 0; the same Address objects are
		// then put back into the shared list in the same order.
		for (int i = 0; i < mAddresses.size(); i++) {
			Address addr = mAddresses.get(i);
			if (i == mPosition) {
				addr.setIsDefault(1);
			} else {
				addr.setIsDefault(0);
			}
			addresses.add(i, addr);
		}
		mAddresses.clear();
		mAddresses.addAll(addresses);  //更新整个列表后刷新
		notifyDataSetChanged();
	}
	
	/**
	 * position is set only when the row is first inflated and is not updated when the row is
	 * reused.
	 */
	static public class ViewHolder {
		TextView default_icon;
		TextView name;
		TextView action;
		TextView action_dele;
		TextView phone;
		TextView address;
		RadioButton cb;
		public int position;
	}
}
