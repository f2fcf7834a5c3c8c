/*
 * Generic list adapter: ArrayAdapter holds the items, getView inflates or recycles a row of the
 * given layout, and a caller-supplied callback fills it from the position and item.
 */
package com.jallebex.patient.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 通用列表适配器：每行用 resource 布局，行内容交给 InitArrayValue 填写。
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {
    private int resource;
    private InitArrayValue initArrayValue;

    public MyArrayAdapter(Context context, int resource, List<T> objects, InitArrayValue initArrayValue) {
        super(context, resource, objects);
        this.resource = resource;
        this.initArrayValue = initArrayValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row still shows its previous item, so setViewValue must overwrite everything
        // it displays.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // With no callback, rows stay exactly as inflated.
        if (initArrayValue != null) {
            initArrayValue.setViewValue(position, view, getItem(position));
        }
        return view;
    }

    /**
     * 填写一行的内容。
     */
    public interface InitArrayValue {
        void setViewValue(int position, View view, Object obj);
    }
}
