/*
 * Backs a shopping-cart list view in which each row shows a cart item with a selection box and
 * buttons that raise or lower its quantity. Selection lives in a map from row position to checked
 * state, kept apart from the items. Row clicks, box clicks and bulk selection all write that map
 * and then recount the selected rows and their total price, which is reported to an optional
 * callback. Quantity changes go to the server first; only on success is the local item updated,
 * the row redrawn, the total recounted and a message sent to an optional Handler.
 */
package com.jallebex.patient.cart.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallebex.base.utils.DisplayImage;
import com.jallebex.patient.R;
import com.jallebex.patient.cart.model.CartItem;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.utils.StringUtils;

public class ShoppingCartAdapter extends BaseAdapter {
    public static final String BUNDLE_KEY_LIDATA = "lidata";
    /**
     * Reassigned on every getView call, so it points at whichever row was bound last; the
     * listeners use the holder passed into renderItem and renderCheck instead.
     */
    private ViewHolder holder = null;
    private LayoutInflater inflater;
    /**
     * Read and written only inside the row click handler.
     */
    int flag = 0;
    private Context mContext;
    /**
     * This and mTotalPrice change only in calcTotal, so both stay 0 until the first selection
     * change.
     */
    private int mSelectedCount;
    private float mTotalPrice;
    /**
     * Reused by getSelectedItems, which clears it on each call, so a list returned earlier is
     * emptied and refilled by the next call.
     */
    private List<CartItem> mSelectedItems = new ArrayList<CartItem>();
    /**
     * Reused by getSku in the same way as mSelectedItems.
     */
    private List<Map<String, String>> skuList=new ArrayList<Map<String, String>>();
    private List<CartItem> mItems = null;
    /**
     * Called with this adapter after every recount, so a screen can read getSelectedCount and
     * getTotalPrice.
     */
    private TaskCallBack<ShoppingCartAdapter> callback;

    public int getSelectedCount() {
        return mSelectedCount;
    }

    public float getTotalPrice() {
        return mTotalPrice;
    }

    public void setCallback(TaskCallBack<ShoppingCartAdapter> callback) {
        this.callback = callback;
    }

    /**
     * 未记录的位置默认视为选中
     */
    private boolean getCb(int postion) {
        // Storing the default means the position is counted by later loops over the map.
        if (selected_cache.get(postion) == null) {
            selected_cache.put(postion, true);
        }
        return selected_cache.get(postion);
    }

    /**
     * Keys are row positions. Bulk selection, the totals and the selected-item lists only visit
     * keys already present, and a position gets a key only from init or getCb.
     */
    private Map<Integer, Boolean> selected_cache = new HashMap<Integer, Boolean>();

    /**
     * Writes false for every position present at construction, so all boxes start unchecked; the
     * true default in getCb applies only to positions added to the list later.
     */
    private void init() {
        for (int i = 0; i < getCount(); i++) {
            selected_cache.put(i, false);
        }
    }

    /**
     * Only this constructor sets mHandle, so only adapters built with it send messages after
     * quantity changes.
     */
    public ShoppingCartAdapter(Context context, Handler handle,
                               List<CartItem> items) {
        mContext = context;
        mItems = items;
        mHandle = handle;
        inflater = LayoutInflater.from(mContext);
        init();
    }

    public ShoppingCartAdapter(Context context, List<CartItem> items) {
        mContext = context;
        mItems = items;
        inflater = LayoutInflater.from(mContext);
        init();
    }

    @Override
    public int getCount() {
        // getData maps an empty list to null, so an empty cart reports 0 rows.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CartItem item = mItems.get(position);
        // Views are inflated only for new rows; recycled rows reuse the holder stored in their
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cart_item_layout, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.projectShortName = (TextView) convertView
                    .findViewById(R.id.projectShortName);
            holder.product_spec = (TextView) convertView.findViewById(R.id.spec);
            holder.product_price = (TextView) convertView
                    .findViewById(R.id.price);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.add = (TextView) convertView.findViewById(R.id.add_count);
            holder.dec = (LinearLayout) convertView
                    .findViewById(R.id.decrease_count);
            holder.decrease_txt = (TextView) convertView.findViewById(R.id.decrease_count_txt);
            holder.product_type = (ImageView) convertView
                    .findViewById(R.id.product_type);
            holder.product_select_cb = (CheckBox) convertView
                    .findViewById(R.id.product_select_cb);
            holder.image = (ImageView) convertView
                    .findViewById(R.id.product_cover);
            convertView.setTag(holder);
        }
        holder = (ViewHolder) convertView.getTag();
        // Hidden on every bind, although renderItem still writes the formatted price into it.
        holder.product_price.setVisibility(View.GONE);
        // Listeners read this at click time, so a recycled view acts on the position it shows now.
        holder.postion = position;
        renderItem(item, holder);
        renderCheck(convertView, holder);
        return convertView;
    }

    private void renderCheck(View view, final ViewHolder holder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // flag takes the row's current state, so the click flips that row's box.
                flag = holder.product_select_cb.isChecked() ? 1 : 0;
                if (flag == 0)
                    holder.product_select_cb.setChecked(true);
                else
                    holder.product_select_cb.setChecked(false);

                // The cache follows the box, and the count and total are recomputed from it.
                selected_cache.put(holder.postion,
                        holder.product_select_cb.isChecked());
                calcTotal();
            }
        });
    }

    /**
     * Recomputes from the whole cache, not just the changed row. Example: checked items at 12.5 ×
     * 2 and 3.0 × 1 give count 2 and total 28.0; an unchecked item adds nothing.
     */
    private void calcTotal() {
        Iterator<Integer> pos = selected_cache.keySet().iterator();
        int count = 0;
        float total = 0;
        while (pos.hasNext()) {
            int postion = pos.next();
            // Every key is already in the map here, so getCb only reads.
            if (getCb(postion)) {
                count++;
                CartItem item = getData().get(postion);
                total += item.getPrice().floatValue() * item.getQuantity();
            }
        }
        mSelectedCount = count;
        mTotalPrice = total;
        if (callback != null) {
            callback.callback(this);
        }
    }

    public boolean isAllSelected() {
        // With an empty cart both sides are 0, so this returns true.
        return mSelectedCount == getCount();
    }

    private void renderItem(final CartItem item, final ViewHolder holder) {
        holder.name.setText(item.getCommodityName());
        // The project short name wins; the drug form is shown only when it is empty and is tinted
        // somber. With neither, the line is hidden.
        if (!StringUtils.isEmpty(item.getProjectShortName())) {
            holder.projectShortName.setVisibility(View.VISIBLE);
            holder.projectShortName.setText(item.getProjectShortName());
        } else if (!StringUtils.isEmpty(item.getDrugForm())) {
            holder.projectShortName.setVisibility(View.VISIBLE);
            holder.projectShortName.setText(item.getDrugForm());
            holder.projectShortName.setTextColor(mContext.getResources().getColor(R.color.somber));
        } else {
            holder.projectShortName.setVisibility(View.GONE);
        }

        holder.product_spec.setText(item.getSpec() + "/" + item.getUnit());
        holder.product_price.setText(com.jallebex.base.utils.StringUtils.formatCurrency(item.getPrice()));
        // The decrease handler parses this text back to decide whether a request is sent.
        holder.count.setText(item.getQuantity() + "");
        // A quantity of 1 gets the somber border to show that the count can go no lower; any other
        // count gets the blue one.
        if (item.getQuantity() == 1) {
            holder.decrease_txt.setBackgroundResource(R.drawable.border_somber_block);
        } else {
            holder.decrease_txt.setBackgroundResource(R.drawable.border_blue_block);
        }
        // Rebinding restores the box from the cache, not from the recycled view's old state.
        holder.product_select_cb.setChecked(getCb(holder.postion));
        // The CheckBox has already toggled itself when this runs, so its new state is what gets
        // stored.
        holder.product_select_cb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selected_cache.put(holder.postion,
                        holder.product_select_cb.isChecked());
                calcTotal();
            }
        });
        DisplayImage.displayImage(holder.image, item.getImagePath(), R.drawable.product_default);
        holder.add.setOnClickListener(new LoginEvent() {

            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View v) {
                // The row tapped: by the time the response arrives the holder may show another
                // position, since list rows are recycled while scrolling.
                final int postion = holder.postion;
                OrderService orderService = new OrderService(getContext());
                // The local quantity is changed only after the server reports success, so a failed
                // call leaves the row as it was.
                orderService.increaseProduct(item.getSku(), new TaskCallBack<ReturnData>() {

                    @Override
                    public void callback(ReturnData t) {
                        if (t != null && t.isOk()) {
                            CartItem rowItem = mItems.get(postion);
                            rowItem.setQuantity(rowItem.getQuantity() + 1);
                            refreshItemData(postion, rowItem);
                            // the holder is redrawn with the item it shows now
                            renderItem(mItems.get(holder.postion), holder);
                            if (rowItem.getQuantity() > 1) {
                                holder.dec.setClickable(true);
                            }
                            // the total follows the quantity, as after a decrease
                            if (getCb(postion)) {
                                calcTotal();
                            }
                            // Tells the Handler, if any, that a quantity changed.
                            buttonOnClick();
                        } else {
                            Toast.makeText(mContext, getString(R.string.shoppingcar_fail_add), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        holder.dec.setOnClickListener(new LoginEvent() {

            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View v) {
                // The row tapped, kept for the response as for the increase above.
                final int postion = holder.postion;
                // Disabled until the response arrives. The redraw on success sets the listener
                // again, which makes it clickable; at a count of 1 a tap sends nothing (below).
                holder.dec.setClickable(false);
                // The count comes from the displayed text, which renderItem sets from the item's
                // quantity.
                String countStr = (String) holder.count.getText();
                // Only counts above 1 go to the server. Example: at 2 a request is sent and
                // success leaves 1; at 1 the else branch runs.
                if (countStr != null && Integer.valueOf(countStr) > 1) {
                    OrderService orderService = new OrderService(getContext());
                    orderService.decreaseProduct(item.getSku(), new TaskCallBack<ReturnData>() {

                        @Override
                        public void callback(ReturnData t) {
                            if (t != null && t.isOk()) {
                                CartItem rowItem = mItems.get(postion);
                                rowItem.setQuantity(rowItem.getQuantity() - 1);
                                if (rowItem.getQuantity() > 1) {
                                    holder.dec.setClickable(true);
                                }
                                if (rowItem.getQuantity() <= 1) {
                                    holder.decrease_txt.setBackgroundResource(R.drawable.border_somber_block);
                                }
                                refreshItemData(postion, rowItem);
                                // the holder is redrawn with the item it shows now
                                renderItem(mItems.get(holder.postion), holder);
                                if (getCb(postion)) {
                                    calcTotal();
                                }
                                buttonOnClick();
                            } else {
                                Toast.makeText(mContext, getString(R.string.shoppingcar_fail_dec), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    });
                } else {
                    // Redrawing sets the decrease listener again, which makes the control
                    // clickable after the setClickable(false) above.
                    CartItem rowItem = mItems.get(holder.postion);
                    renderItem(rowItem, holder);
                }

            }
        });
    }

    /**
     * One per inflated row view, stored as its tag.
     */
    private static class ViewHolder {
        TextView name;
        TextView projectShortName;
        TextView product_spec;
        TextView product_price;
        TextView count;
        TextView add;
        LinearLayout dec;
        TextView decrease_txt;
        ImageView product_type;
        ImageView image;
        CheckBox product_select_cb;
        /**
         * Set on each bind; the click listeners read it when they run.
         */
        int postion;
    }

    public List<CartItem> getData() {
        // Returns null rather than an empty list, so callers must have at least one item before
        // indexing.
        return mItems.isEmpty() ? null : mItems;
    }

    private void refreshItemData(int index, CartItem refreshData) {
        // In this file's callers refreshData is the element already held at index, so old and
        // refreshData are the same object.
        CartItem old = getData().get(index);
        if (old != null) {
            old.copy(refreshData);
        }
    }

    /**
     * 得到已选中的商品
     */
    public List<CartItem> getSelectedItems() {
        // Order follows the HashMap's key iteration, not necessarily the row order.
        mSelectedItems.clear();
        for (Integer pos : selected_cache.keySet()) {
            if (selected_cache.get(pos)) {
                mSelectedItems.add(getData().get(pos));
            }
        }
        return mSelectedItems;
    }
    /*得到已选中的商品ID*/

    public List<Map<String,String >> getSelectedIds() {
        // A new list on each call, each entry a map with only an "id" key; the map made for an
        // unselected position is dropped.
        List<Map<String,String>> selectedIds = new ArrayList<Map<String, String>>();
            for (Integer pos : selected_cache.keySet()) {
                Map<String, String> p=new HashMap<String, String>() ;
                if (selected_cache.get(pos)) {
                p.put("id",getData().get(pos).getId());
                selectedIds.add(p);
            }
        }
        return selectedIds;
    }
    
    /*得到已选中商品的SKU*/
    public List<Map<String,String >> getSku() {
        // Clears and refills the shared field, so each result holds one "sku" map per selected
        // position.
        skuList.clear();
        for (Integer pos : selected_cache.keySet()) {
          if (selected_cache.get(pos)) {
              Map<String, String> map=new HashMap<String, String>() ;
              map.put("sku",getData().get(pos).getSku());
              skuList.add(map);
          }
        }
        return skuList;
      }
    /**
     * 将所有商品的选择状态设为指定值
     */
    public void checkBoxAll(boolean selected) {
        // Only positions already in the cache are changed.
        for (Integer postion : selected_cache.keySet()) {
            selected_cache.put(postion, selected);
        }
        // This rebinds the rows so the boxes show the new state, and the count and total follow.
        notifyDataSetChanged(); 
        calcTotal();
    }

    /**
     * 选择所有数据
     */
    public void selectAll() {
        // Same effect as checkBoxAll(true).
        for (Integer postion : selected_cache.keySet()) {
            selected_cache.put(postion, true);
        }
        notifyDataSetChanged();
        calcTotal();
    }

    /**
     * 选中商品非空且数量均大于0时返回true
     */
    public boolean isNormalOrder() {
        // Called for its side effect of refilling mSelectedItems.
        getSelectedItems();
        if (!mSelectedItems.isEmpty()) {
            for (CartItem item : mSelectedItems) {
                // Any selected item with a zero or negative quantity makes the order invalid.
                if (item.getQuantity() <= 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Null unless the three-argument constructor was used, in which case buttonOnClick sends
     * nothing.
     */
    private Handler mHandle = null;

    private void buttonOnClick() {
        if (mHandle != null) {
            // Always sends what 1 and arg1 1 with the list's first item under BUNDLE_KEY_LIDATA,
            // whichever row changed. putSerializable needs CartItem to be Serializable. The list
            // is non-empty here because it is only called after a row's quantity changed.
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 1;
            Bundle b = new Bundle();
            b.putSerializable(BUNDLE_KEY_LIDATA, mItems.get(0));
            msg.setData(b);
            mHandle.sendMessage(msg);
        }
    }

}
