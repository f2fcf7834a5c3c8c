/*
 * Turns a list of Doctor into list rows showing the photo, name, hospital, department and title.
 * The list comes in through setList and is read back through getData in getView and directly in
 * getItem. Each row view holds a HolderView in its tag, so recycled rows skip the child view
 * lookups and only renderData runs again. Inflation, castView and displayImage come from
 * AbstractAdapter.
 */
package com.jallebex.patient.doctor.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.doctor.model.Doctor;

import java.util.List;

/**
 * 我的医生适配器
 */
public class MyDoctorAdapter extends AbstractAdapter<Doctor> {

	private Context mContext;

	/**
	 * Assigned by reference in setList; MyDoctorActivity passes its own doctors list, so its later
	 * additions show here after notifyDataSetChanged.
	 */
	private List<Doctor> list;

	public MyDoctorAdapter(Context context) {
		this.mContext = context;
	}

	public void setList(List<Doctor> list) {
		this.list = list;
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position itself, so it does not stay with a doctor if the list order
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Doctor doctor = getData().get(position);
		// Only a freshly inflated row builds a holder and finds its child views; a recycled
		// convertView reuses the holder kept in its tag.
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.doctor_list_item_layout, null);
			HolderView holderView = new HolderView();
			holderView.doctor_image = castView(convertView, R.id.doctor_image, ImageView.class);
			// The default doctor bitmap is decoded only when a row is first inflated, before
			// renderData loads the thumbnail.
			holderView.doctor_image.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.doctor));
			holderView.doctor_name = castView(convertView, R.id.doctor_name, TextView.class);
			holderView.doctor_hostipost = castView(convertView, R.id.doctor_hostipost, TextView.class);
			holderView.doctor_depart = castView(convertView, R.id.doctor_depart, TextView.class);
			holderView.doctor_title = castView(convertView, R.id.doctor_title, TextView.class);
			convertView.setTag(holderView);
		}
		HolderView holderView = (HolderView) convertView.getTag();
		renderData(holderView, doctor);
		return convertView;
	}

	private class HolderView {
		ImageView doctor_image;
		TextView doctor_name, doctor_hostipost, doctor_depart, doctor_title;
	}

	private void renderData(HolderView holderView, Doctor doctor) {
		// Passes R.drawable.doctor to the inherited displayImage as its third argument.
		displayImage(holderView.doctor_image, doctor.getThumbnailPath(), R.drawable.doctor);
		holderView.doctor_name.setText(doctor.getName());
		holderView.doctor_hostipost.setText(doctor.getHospitalName());
		holderView.doctor_depart.setText(doctor.getDeptName());
		holderView.doctor_title.setText(doctor.getTitle());
	}

	@Override
	public Context getContext() {
		return this.mContext;
	}

	/**
	 * Returns null until setList has been called, so getView would fail on a null list before
	 * then.
	 */
	@Override
	public List<Doctor> getData() {
		return list;
	}
}
