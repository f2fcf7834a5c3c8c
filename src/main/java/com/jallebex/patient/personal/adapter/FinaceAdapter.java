/*
 * Fills balance detail rows from a list held by reference, reusing each row's cached TextViews
 * when the list view recycles it.
 */
package com.jallebex.patient.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.personal.model.FinanceBalanceDetailModels;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for balance detail rows, each showing time, order number, amount and bill type.
 */
public class FinaceAdapter extends BaseAdapter {

    Context mContext;
    /**
     * This empty list is replaced by the constructor argument, so the caller's list is what gets
     * shown, and later changes to it appear after notifyDataSetChanged.
     */
    List<FinanceBalanceDetailModels> financeBalanceDetailModelses=new ArrayList<FinanceBalanceDetailModels>();

    public FinaceAdapter(Context context,List<FinanceBalanceDetailModels> list){
        mContext=context;
        financeBalanceDetailModelses=list;
    }

    @Override
    public int getCount(){
        return financeBalanceDetailModelses.size();
    }
    @Override
    public Object getItem(int position){
        return financeBalanceDetailModelses.get(position);
    }
    @Override
    public long getItemId(int position){
        return  position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        FinanceBalanceDetailModels detail = financeBalanceDetailModelses.get(position);
        ViewHolder holder;

        // A row is inflated only when there is none to reuse; its four views are found once and
        // kept in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.finace_item_layout, null);
            holder.time =(TextView) convertView.findViewById(R.id.time);
            holder.order_no =(TextView)convertView.findViewById(R.id.order_no);
            holder.amount = (TextView) convertView.findViewById(R.id.amount);
            holder.bill_type=(TextView)convertView.findViewById(R.id.bill_type);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.time.setText(detail.getCreateTime());
        holder.order_no.setText(detail.getOrderNo());
        // getAmount must not be null, since toString is called on it; a value whose toString is
        // 12.5 shows as 12.5元.
        holder.amount.setText(detail.getAmount().toString()+"元");
        holder.bill_type.setText(detail.getBillType());
        return convertView;
    }

    public static  class ViewHolder {
        TextView time;
        TextView order_no;
        TextView amount;
        TextView bill_type;
    }
}
