/*
 * Lists a user's identity records by name, ID card and social security card, and also handles item
 * clicks for the list. A click maps the list position to a record. It then opens either a waiting
 * screen with the record's two image paths or a detail screen with the record's id, depending on
 * the record's check status.
 */
package com.jallebex.patient.personal.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.personal.activity.AuthenticationInfoActivity;
import com.jallebex.patient.personal.activity.AuthenticationWaitActivity;
import com.jallebex.patient.personal.model.AuthenticationStatus;
import com.jallebex.patient.personal.model.UsrIdentificationModel;

import java.util.List;

public class RealnameItemAdapter extends
		AbstractAdapter<UsrIdentificationModel> implements AdapterView.OnItemClickListener {

	private Context mContext;
	private List<UsrIdentificationModel> mItems;

	public RealnameItemAdapter(Context context, List<UsrIdentificationModel> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		UsrIdentificationModel item= mItems.get(position);
		Log.i("TAG", "item = "+item);
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.real_name_item_layout, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.patient_name= castView(convertView, R.id.patient_name, TextView.class);
			holder.card_type = castView(convertView, R.id.card_type,TextView.class);
			holder.card_no = castView(convertView, R.id.card_no, TextView.class);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		renderItem(holder, item);

		return convertView;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	private void renderItem(ViewHolder holder, UsrIdentificationModel item) {
		holder.patient_name.setText(item.getName());
		// The card_type view gets the ID card value and card_no gets the social security card
		// value.
		holder.card_type.setText(item.getIdCard());
		holder.card_no.setText(item.getSocialSecurityCard());// 社保卡

		item.getCheckStatus();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v,
			final int position, long id) {
		// The position is shifted down by one and wrapped by the item count: with 3 items,
		// positions 1, 3 and 4 give indexes 0, 2 and 0. Position 0 gives -1, since Java's % keeps
		// the sign of the dividend, and an empty list makes the modulo throw ArithmeticException.
		UsrIdentificationModel realName = getData().get(
				(position - 1) % getCount());
		Intent intent = null;
		String status = AuthenticationStatus.STATUS_WAIT.getCode();
		// The comparison starts from the constant, so a null check status falls through to the
		// detail screen.
		if (status.equals(realName.getCheckStatus())) {
			//等待审核
			intent = new Intent(getContext(),AuthenticationWaitActivity.class);
			intent.putExtra("idcardImg", realName.getIdcardImagePath());
			intent.putExtra("socialImg", realName.getHicImagePath());
		} else{
			intent = new Intent(getContext(), AuthenticationInfoActivity.class);
			intent.putExtra("id", realName.getIdentificationId());
		}
		// The context may not be an Activity, and starting an activity from a non-Activity context
		// requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}
	
	@Override
	public List<UsrIdentificationModel> getData() {
		return mItems;
	}

    public void refreshList() {
        this.notifyDataSetChanged();
    }

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		TextView patient_name;
		TextView card_type;
		TextView card_no;
		int position;
	}

}
