/*
 * Binds the cart items of an order confirmation screen to rows with a checkbox, a quantity and add
 * and decrease buttons. Copies taken at construction cap each row's quantity between 1 and its
 * starting value. Quantity changes go through OrderService and are applied locally only when the
 * returned ReturnData is ok. Selection is kept in selected_cache by row position; calcTotal
 * derives the selected row count and price total from it and hands the adapter to the
 * TaskCallBack, while row events also post the first item to the optional Handler.
 * getSelectedItems, getSelectedIds and getSku read the same cache.
 */
package com.jallebex.patient.cart.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallebex.base.utils.DisplayImage;
import com.jallebex.base.utils.StringUtils;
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

/**
 * 购物确认页面的购物列表适配器
 */
public class ShoppingCartConfirmAdapter extends BaseAdapter {
    public  final static String   BUNDLE_KEY_LIDATA = "lidata";// 向后传递的商品的表
    /**
     * Receives this adapter at the end of every calcTotal run, so it can read getSelectedCount and
     * getTotalPrice.
     */
    private TaskCallBack<ShoppingCartConfirmAdapter> callback;
    private Context              mContext;
    private List<CartItem> mSelectedItems = new ArrayList();//已选择的商品列表
    private List<Map<String,String>>skuList=new ArrayList<Map<String,String>>();//存放所有选购商品SKU的列表
    private List<CartItem> mItems         = null;
    /**
     * Per-row copies of the items as passed in; their quantities are the upper limit for the add
     * button and never change afterwards.
     */
    private List<CartItem> mItemsTmp      = null;
    private LayoutInflater    inflater;
    /**
     * Row position to checked state, filled with false for every row by init, so no row starts
     * selected.
     */
    private Map<Integer, Boolean> selected_cache = new HashMap<Integer, Boolean>();
    /**
     * Counts selected rows, not units: two selected rows with quantities 3 and 1 give 2.
     */
    private int mSelectedCount;//已选择的购物数
    private float mTotalPrice;//选择的商品的总价格
    /**
     * Shared by all rows: false while an increase or decrease request is pending, which blocks
     * further quantity clicks on any row until its callback runs.
     */
    private Boolean isActivity = true;
    /**
     * Left null by the two-argument constructor, in which case buttonOnClick sends nothing.
     */
    private Handler mHandle=null;

    /**
     * 构造购物车列表适配器
     * @param context  上线文
     * @param handle   前一个页面的handler,用于数据改变后传递,
     *                  如果为null,则表示不传递handler,即数据不需更新
     * @param items    购物车数据列表
     */
    public ShoppingCartConfirmAdapter(Context context, Handler handle, List<CartItem> items) {
        this.mContext = context;
        this.mItems = items;

        // Each item is copied into a new CartItem, so later quantity changes on mItems leave these
        // limits intact; a null items list throws at the loop.
        this.mItemsTmp = new ArrayList<CartItem>();
        for (CartItem item:items){
            CartItem tmp = new CartItem();
            tmp.copy(item);
            this.mItemsTmp.add(tmp);
        }

        this.mHandle=handle;
        this.inflater = LayoutInflater.from(mContext);
        // Runs after mItems is set because init sizes the cache through getCount.
        init();
    }

    public ShoppingCartConfirmAdapter(Context context, List<CartItem> items) {
        this.mContext = context;
        this.mItems = items;

        this.mItemsTmp = new ArrayList<CartItem>();
        for (CartItem item:items){
            CartItem tmp = new CartItem();
            tmp.copy(item);
            this.mItemsTmp.add(tmp);
        }

        this.inflater = LayoutInflater.from(mContext);
        init();
    }


    public int getSelectedCount(){
        return mSelectedCount;
    }

    public float getTotalPrice(){
        return mTotalPrice;
    }

    public void setCallback(TaskCallBack<ShoppingCartConfirmAdapter> calback){
        this.callback = calback;
    }

    /**
     * A position missing from the cache is stored and returned as true; init makes this case arise
     * only for positions beyond the initial row count.
     */
    private boolean getCb(int postion){
        if(selected_cache.get(postion) == null){
            selected_cache.put(postion, true);
        }
        return selected_cache.get(postion);
    }

    private void init(){
        for(int i = 0; i < getCount(); i++){
            selected_cache.put(i, false);
        }
    }

    @Override
    public int getCount() {
        // getData returns null for an empty list, so an empty cart yields 0 rows.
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

        if (convertView == null) {

            // Inflated without a parent; the holder is built only once per new row view and reused
            // when Android recycles it.
            convertView = inflater.inflate(R.layout.cart_item_confirm_layout, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.product_spec = (TextView) convertView.findViewById(R.id.spec);
            holder.product_price = (TextView) convertView.findViewById(R.id.price);
            holder.projectShortName = (TextView) convertView.findViewById(R.id.projectShortName);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.add = (TextView) convertView.findViewById(R.id.add_count);
            holder.dec = (TextView) convertView.findViewById(R.id.decrease_count);
            holder.product_type = (ImageView) convertView.findViewById(R.id.product_type);
            holder.product_select_cb = (CheckBox) convertView.findViewById(R.id.product_select_cb);
            holder.image = (ImageView) convertView.findViewById(R.id.product_cover);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // Reassigned on every bind because a recycled view may have shown another row; the click
        // listeners read this field to find their row.
        holder.postion = position;
        renderItem(item, holder);

        return convertView;
    }

    private void calcTotal(){

        // Only positions present in the cache are counted, and getCb never adds a key here since
        // every key comes from the cache itself.
        Iterator<Integer> pos = selected_cache.keySet().iterator();
        float total = 0;
        int count = 0;
        while(pos.hasNext()){
            int postion = pos.next();
            if(getCb(postion)){
                count++;
                CartItem item = getData().get(postion);
                // Line total is price times quantity in float, e.g. price 12.5 with quantity 2
                // plus price 3.0 with quantity 1 gives 28.0 over count 2.
                total += item.getPrice().floatValue() * item.getQuantity();
            }
        }
        mSelectedCount = count;
        mTotalPrice = total;

        if (callback != null){
            callback.callback(this);
        }
    }

    public boolean isAllSelected(){
        // Compares against the count from the last calcTotal run, which checkBoxAll and selectAll
        // also run.
        return mSelectedCount == getCount();
    }

    private void renderItem(final CartItem item, final ViewHolder holder) {
        holder.name.setText(item.getCommodityName());
        holder.product_spec.setText(item.getSpec() + "/" + item.getUnit());
        holder.product_price.setText(StringUtils.formatCurrency(item.getPrice()) + "元");
        holder.count.setText("" + item.getQuantity());
        if (!org.kymjs.kjframe.utils.StringUtils.isEmpty(item.getProjectShortName())) {
            holder.projectShortName.setVisibility(View.VISIBLE);
            holder.projectShortName.setText(item.getProjectShortName());
        } else {
            holder.projectShortName.setVisibility(View.GONE);
        }
        // Both buttons start disabled so a recycled holder carries no state from its previous row;
        // the checks below enable them again.
        setButton(holder.dec, false);
        setButton(holder.add, false);

        // The limit copy for this row, taken at construction.
        CartItem itemTmp = mItemsTmp.get(holder.postion);

        // Decrease is enabled only above quantity 1 and when the starting quantity was above 1.
        if(item.getQuantity() <=1){
            setButton(holder.dec, false);
        }else{

            if(itemTmp.getQuantity() > 1){
                setButton(holder.dec, true);
            }
        }
        // Add is enabled only while the quantity is below the starting quantity, e.g. 2 of a
        // starting 3 allows one more.
        if(item.getQuantity() < itemTmp.getQuantity()){
            setButton(holder.add, true);
        }else{
            setButton(holder.add, false);
        }

        // The checkbox toggles itself before onClick runs, so isChecked there gives the new state.
        holder.product_select_cb.setChecked(getCb(holder.postion));
        holder.product_select_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selected_cache.put(holder.postion, holder.product_select_cb.isChecked());
                calcTotal();
                buttonOnClick();
            }
        });
        DisplayImage.displayImage(holder.image, item.getImagePath(), R.drawable.product_default);
        holder.add.setOnClickListener(new LoginEvent() {
            @Override
            public boolean needLogin() {
                return true;
            }
            @Override
            public void eventClick(View view) {
                Log.i("TAG","我被点击了");
                // Re-checks the limit because the button tag may be stale; a request already in
                // flight on any row makes the click do nothing.
                if (isActivity && item.getQuantity() + 1 <= itemTmp.getQuantity()) {

                    isActivity = false;

                    OrderService orderservice = new OrderService(getContext());
                    orderservice.increaseProduct(item.getSku(), new TaskCallBack<ReturnData>() {

                        @Override
                        public void callback(ReturnData returnData) {
                            if(returnData != null && returnData.isOk()){
                                // Clamps to the starting quantity in case the item changed while
                                // the request was pending.
                                if(item.getQuantity() + 1 > itemTmp.getQuantity()){
                                    item.setQuantity(itemTmp.getQuantity());
                                }else{
                                    item.setQuantity(item.getQuantity() + 1);
                                }
                                setButton(holder.dec, true);
                                // Re-renders the row so both buttons reflect the new quantity
                                // against the limit.
                                refreshItemData(holder.postion, item);
                                renderItem(item, holder);
                                // the total follows the quantity, as after a decrease
                                if(getCb(holder.postion)){
                                    calcTotal();
                                }
                                buttonOnClick();
                            }else {
                                Toast.makeText(mContext,getString(R.string.shoppingcar_fail_add),Toast.LENGTH_LONG).show();
                            }

                            // Cleared on both success and failure so the next click can send a new
                            // request.
                            isActivity = true;
                        }
                    });
                }
            }
        });

        holder.dec.setOnClickListener(new LoginEvent() {
            @Override
            public boolean needLogin() {
                return true;
            }
            @Override
            public void eventClick(View view) {
                // The tag holds the last enabled flag set by setButton, so a disabled decrease
                // button ignores clicks.
                if (isActivity && (Boolean)holder.dec.getTag()) {

                    isActivity = false;

                    OrderService orderservice = new OrderService(getContext());
                    orderservice.decreaseProduct(item.getSku(), new TaskCallBack<ReturnData>() {

                        @Override
                        public void callback(ReturnData returnData) {

                            if(returnData != null && returnData.isOk()){
                                // Quantity never goes below 1, even if the server accepts a
                                // decrease at 1.
                                if(item.getQuantity() -1 <= 0){
                                    item.setQuantity(1);
                                }else{
                                    item.setQuantity(item.getQuantity() - 1);
                                }
                                // After a decrease the row is below its limit again, so add
                                // becomes available.
                                setButton(holder.add, true);
                                refreshItemData(holder.postion, item);
                                renderItem(item, holder);
                                if(getCb(holder.postion)){
                                    calcTotal();
                                }
                                buttonOnClick();
                            }else{
                                Toast.makeText(mContext,getString(R.string.shoppingcar_fail_dec),Toast.LENGTH_LONG).show();
                            }

                            isActivity = true;
                        }
                    });
                }
            }
        });
    }

    /**
     * 设置按钮可用还是不可用状态
     * @param btn 设置的按钮
     * @param enabled 是否可用,true可用, false 不可用
     */
    private void setButton(View btn, Boolean enabled){

        // The tag stores the flag for the decrease click check; the background switches between
        // the enabled and disabled drawables.
        btn.setTag(enabled);
        btn.setClickable(enabled);
        if(enabled){
            btn.setBackgroundResource(R.drawable.border_blue_block);
        }else{
            btn.setBackgroundResource(R.drawable.border_somber_block);
        }
    }



    public List<CartItem> getData() {
        // An empty list is reported as null, which getCount turns into 0.
        return mItems.isEmpty() ? null : mItems;
    }

    private void refreshItemData(int postion, CartItem item) {
        // Copies the fields of the given item into the entry at that position of mItems.
        CartItem old_data = getData().get(postion);
        if (old_data != null) {
            old_data.copy(item);
        }
    }

    /**
     * 获取已选择的商品列表
     * @return
     */
    public List<CartItem> getSelectedItems() {
        // The shared list is cleared and refilled on each call, so earlier returned references see
        // the new content.
        mSelectedItems.clear();
        Iterator<Integer> pos = selected_cache.keySet().iterator();
        while(pos.hasNext()){
            int postion = pos.next();
            if(selected_cache.get(postion)){
                mSelectedItems.add(getData().get(postion));
            }
        }
        return mSelectedItems;
    }

    /**
     * 获取购买商品主键列表
     * @return
     */
    public List<Map<String,String>> getSelectedIds() {
        // Each selected row yields its own single-entry map under the key id.
        List<Map<String,String>> selectedIds=new ArrayList<Map<String,String>>();
        Iterator<Integer> pos = selected_cache.keySet().iterator();
        while(pos.hasNext()){
            Map<String,String> map=new HashMap<String, String>();
            int postion = pos.next();
            if(selected_cache.get(postion)){
                map.put("id", getData().get(postion).getId());
                selectedIds.add(map);
            }
        }
        return selectedIds;
    }
    /**
     * 获取所购买商品SKU对象列表
     * @return
     */
    public List<Map<String,String>> getSku() {
        // Refilled on each call, so the list holds only the current selection.
        skuList.clear();
        Iterator<Integer> pos = selected_cache.keySet().iterator();
        while(pos.hasNext()){
            // Each selected row contributes one single-entry map under the key sku.
            Map<String,String> map=new HashMap<String, String>();
            int postion = pos.next();
            if(selected_cache.get(postion)){
                map.put("sku", getData().get(postion).getSku());
                skuList.add(map);
            }
        }
        return skuList;
    }

    /**
     * 设置所有项都为相同的状态
     * @param selected
     */
    public void checkBoxAll(boolean selected){
        // Only positions already in the cache are changed, so rows added after construction are
        // not touched.
        Iterator<Integer> pos = selected_cache.keySet().iterator();
        while(pos.hasNext()){
            int postion = pos.next();
            selected_cache.put(postion, selected);
        }

        // The refresh redraws every checkbox from the cache, and calcTotal then updates count,
        // price and the callback.
        notifyDataSetChanged();
        calcTotal();
    }

    /**
     * 设置所有项都选中
     */
    public void selectAll(){
        Iterator<Integer> pos = selected_cache.keySet().iterator();
        while(pos.hasNext()){
            int postion = pos.next();
            selected_cache.put(postion, true);
        }

        notifyDataSetChanged();
        calcTotal();
    }

    /**
     * 判断当前选择是否正常订单
     * @return  true 全部选择正常订单, false 不是正常订单
     */
    public boolean isNormalOrder(){
        // This call refills mSelectedItems, which the loop below then reads; an empty selection is
        // never a normal order.
        if(getSelectedItems().isEmpty()){
            return false;
        }
        // Any selected row with quantity 0 or below makes the whole selection not normal.
        for (CartItem item: mSelectedItems){
            if(item.getQuantity() <= 0){
                return false;
            }
        }
        return true;
    }

    /**
     * 当按钮点击事件发生时,将数据通过handler传给前一个页面
     */
   private void buttonOnClick(){
           if (mHandle != null) {
               // Sends what 1 and arg1 1 with only the first entry of mItems in the bundle,
               // whichever row changed.
               Message msg = new Message();
               msg.what = 1;
               msg.arg1 = 1;
               Bundle bundle = new Bundle();
               bundle.putSerializable(BUNDLE_KEY_LIDATA, mItems.get(0));
               msg.setData(bundle);
               mHandle.sendMessage(msg);

           }
   }


    /**
     * Holds the views of one row plus the position it was last bound to.
     */
    private static class ViewHolder {
        TextView name, count, product_spec, product_price, add, dec;
        TextView projectShortName;
        ImageView  product_type, image;
        CheckBox   product_select_cb;
        int postion;
    }


}
