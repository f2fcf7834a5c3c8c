/*
 * Shows one row per review item with its title and a star rating, and writes each rating the user
 * sets back into that item's score. getView recycles rows through a ViewHolder whose position is
 * refreshed on every bind, and the listener attached in renderItem reads that position when the
 * rating changes. getReturnItems hands the edited items back in list order.
 */
package com.jallebex.patient.order.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.order.model.OrderReviewModel;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.ArrayList;
import java.util.List;

public class OrderEvaluteBarAdapter extends BaseAdapter implements
		RatingBar.OnRatingBarChangeListener {
	private Context mContext;
	private List<OrderReviewModel> mItems = null;
	private LayoutInflater inflater;
	private TaskCallBack<OrderEvaluteBarAdapter> callback;
	/**
	 * Refilled by getReturnItems on each call and returned as the same instance, so a list
	 * obtained earlier changes when the method runs again.
	 */
	private List<OrderReviewModel> mReturnItems = new ArrayList<OrderReviewModel>();
	public OrderEvaluteBarAdapter(Context context,
			List<OrderReviewModel> list) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.mItems = list;
	}


	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final OrderReviewModel item = mItems.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.order_evalute_substance_item,
					null);
			ViewHolder holder = new ViewHolder();
			holder.evalute_title = (TextView) convertView
					.findViewById(R.id.evalute_title);
			holder.evalute_rate = (RatingBar) convertView
					.findViewById(R.id.evalute_rate);
			convertView.setTag(holder);

		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Refreshed on every bind, recycled rows included, so the rating listener edits the item
		// this row shows now.
		holder.postion = position;
		renderItem(item, holder);
		return convertView;
	}

	private void renderItem(final OrderReviewModel item, final ViewHolder holder) {
		holder.evalute_title.setText(item.getReviewIndexName());
		holder.evalute_rate.setRating(item.getScore().longValue());
		holder.evalute_rate
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						OrderReviewModel items = mItems
								.get(holder.postion);
						// Scores are whole numbers: the cast drops any fraction, so 3.5 stars is
						// saved as 3.
						items.setScore((long) holder.evalute_rate.getRating());
						refreshItemData(holder.postion, items);
					}
				});
	}

	private void refreshItemData(int postion, OrderReviewModel item) {
		OrderReviewModel old = getData().get(postion);
		if (old != null) {
			old.copy(item);
		}
	}

	public List<OrderReviewModel> getReturnItems() {
		mReturnItems.clear();
		// getCount is 0 when the list is empty, so the null from getData is never indexed here.
		for (int i = 0; i < getCount(); i++) {
			OrderReviewModel reviewModel = getData().get(i);
			mReturnItems.add(reviewModel);
		}
		return mReturnItems;
	}

	public List<OrderReviewModel> getData() {
		// Gives null rather than an empty list; getCount checks for it and reports 0.
		return mItems.isEmpty() ? null : mItems;
	}

	@Override
	public int getCount() {
		return getData() == null ? 0 : mItems.size();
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
		public RatingBar evalute_rate;
		public TextView evalute_title;
		int postion;
	}

}
