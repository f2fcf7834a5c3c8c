/*
 * Binds a list of Health items to ListView rows, each showing an image and a title. The list
 * passed to the constructor or to setList backs getItem, getData and row rendering alike. getView
 * inflates a row only when no recycled view is offered, caches its child views in a HolderView
 * tag, and then rebinds the data on every call.
 */
package com.jallebex.patient.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.home.model.Health;

import java.util.List;

public class HealthAdapter extends AbstractAdapter<Health> {

    private Context mContext;
    private List<Health> list;

    public HealthAdapter(Context context, List<Health> list) {
        this.mContext = context;
        this.list = list;
    }

    public void setList(List<Health> list) {
        this.list = list;
    }
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id stays tied to one item only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Health health = getData().get(position);
        // A null convertView means no row is being recycled, so one is inflated and its views are
        // looked up once and stored as the tag for later reuse.
        if (convertView == null){
            convertView = getInflater().inflate(R.layout.health_list_item_layout,null);
            HolderView holderView = new HolderView();
            holderView.health_image = castView(convertView, R.id.health_image, ImageView.class);
            holderView.health_title = castView(convertView, R.id.health_title, TextView.class);
            convertView.setTag(holderView);
        }
        // Recycled and fresh rows both reach this point, so binding happens on every call and
        // overwrites the values of whichever item used the row before.
        HolderView holderView = (HolderView)convertView.getTag();
        renderData(holderView, health);
        return convertView;
    }

    private void renderData(HolderView holderView, Health health) {
        // R.drawable.health_icon is passed to displayImage together with the item's image path.
        displayImage(holderView.health_image,
                health.getImage(), R.drawable.health_icon);
        holderView.health_title.setText(health.getTitle());

    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public List<Health> getData() {
        return list;
    }


    private class HolderView{
        ImageView health_image;
        TextView health_title;
        TextView health_content;
    }

}
