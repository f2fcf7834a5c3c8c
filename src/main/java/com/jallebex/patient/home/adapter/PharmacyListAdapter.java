/*
 * Shows pharmacies as list rows with the seller name, full address, office phone, a shop thumbnail
 * and a phone icon. getCount, getItem and getData all read the same list given to the constructor.
 * getView reuses rows through a ViewHolder tag and rebinds every field on each call, including a
 * fresh click listener on the phone icon that passes the office number to Tools.showPhoneInfo.
 */
package com.jallebex.patient.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.home.model.Pharmacy;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.utils.Tools;

import java.util.List;

import org.kymjs.kjframe.utils.StringUtils;

public class PharmacyListAdapter extends AbstractAdapter<Pharmacy> {
    private Context mContext;
    private List<Pharmacy> pharmacyList;


    public PharmacyListAdapter(Context mContext, List<Pharmacy> pharmacyList,
                               Class returnClazz) {
        this.mContext = mContext;
        this.pharmacyList = pharmacyList;
    }

    public PharmacyListAdapter(Context mContext, List<Pharmacy> pharmacyList) {
        // Delegates with null as the third argument, so both constructors store the context and
        // list the same way.
        this(mContext, pharmacyList, null);
    }



    @Override
    public int getCount() {
        // An empty list yields zero rows, and the list must not be null because every lookup goes
        // through it directly.
        return pharmacyList.size();
    }

    @Override
    public List<Pharmacy> getData() {
        return pharmacyList;
    }

    @Override
    public Object getItem(int i) {
        return pharmacyList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The pharmacy is final so the anonymous click listener below can capture it for this
        // position.
        final Pharmacy pharmacy = (Pharmacy)getItem(i);
        if (view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.pharmacy_list_item_layout,null);
            holder.name = (TextView)view.findViewById(R.id.name);
            holder.address = (TextView)view.findViewById(R.id.address);
            holder.telephone = (TextView)view.findViewById(R.id.telephone);
            holder.shop_img = (ImageView)view.findViewById(R.id.shop_img);
            holder.phone_img = (ImageView)view.findViewById(R.id.phone_img);
            // This is set only when a row is first inflated, so on a recycled row it keeps the
            // position the row was created for.
            holder.position = i;
            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }
        // Every field is rebound on each call because a recycled row still shows the previous
        // pharmacy's values.
        holder.name.setText(pharmacy.getSellerName());
        holder.address.setText(pharmacy.getFullAddress());
        holder.telephone.setText(pharmacy.getOfficeTel());
        displayImage(holder.shop_img,
                pharmacy.getThumbnailPath(), R.drawable.pharmacy_img);
        // The phone icon is shown only when the office number is non-empty, so rows without a
        // number offer nothing to tap.
        if (!StringUtils.isEmpty(pharmacy.getOfficeTel())){
            holder.phone_img.setVisibility(View.VISIBLE);
        }else {
            holder.phone_img.setVisibility(View.GONE);
        }
        // A new listener replaces the old one on each bind, so a tap always uses the pharmacy
        // captured for the current position; needLogin returns true for this listener.
        holder.phone_img.setOnClickListener(new LoginEvent() {
            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View v) {
                Tools.showPhoneInfo(getContext(), pharmacy.getOfficeTel());
            }
        });
        return view;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    static class ViewHolder {
        public TextView name;
        public TextView address;
        public TextView telephone;
        public int position;
        public ImageView shop_img;
        public ImageView phone_img;
    }
}
