/*
 * Shows a searchable, pageable product list that can switch between list and grid views.
 * onViewCreated wires the views and events and then calls loadData. loadData asks ProductService
 * for one page using the keyword, page and sort, and its callback passes the rows to getInit.
 * getInit appends them to the shared productInfo list, rebuilds both adapters over that list and
 * attaches one according to flag, or shows the no-result view. Submitting a search, toggling the
 * sort and calling load() all clear productInfo, reset page to 1 and attach fresh adapters before
 * reloading. A pull-to-refresh increments page and appends the next page.
 */
package com.jallebex.patient.product.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.R;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.home.fragments.MainLabController;
import com.jallebex.patient.product.activity.ProductWebDetailActivity;
import com.jallebex.patient.product.adapter.ProductGridAdpter;
import com.jallebex.patient.product.adapter.ProductListAdapter;
import com.jallebex.patient.product.data.ProductDetaService;
import com.jallebex.patient.product.data.ProductService;
import com.jallebex.patient.product.model.Product;
import com.jallebex.patient.tasks.TaskCallBack;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ProductFragment extends MainLabController {
    private PullToRefreshListView listview;
    private RelativeLayout result_no;// 无搜到时页面
    private RelativeLayout medicine_container;// 搜索关键字时显示搜索相关药品的页面
    private RelativeLayout product_search_back;// 搜索输入框后的半透明背景遮盖层
    private LinearLayout linearLayout;
    private TextView product_sort; // 排序文本框
    private ImageView sequence;  //搜索排序按钮
    private LinearLayout searchInput; // 搜索输入框
    private ImageView changeView; // 切换View按钮
    private EditText productName; // 搜索商品输入框
    private RelativeLayout product_search_container;
    private ProductListAdapter adapter; // 列表显示的adapter
    private ProductGridAdpter productGridAdpter; // 网格显示的adapter
    String token;

    /**
     * One-based page counter. It is reset to 1 by every new search, sort or load, and each
     * pull-to-refresh increments it.
     */
    int page = 1;

    /**
     * The single list both adapters are built on; responses are appended here, so clearing it
     * empties whichever view is attached.
     */
    private List<Product> productInfo = new ArrayList<Product>();
    /**
     * Holds the text last submitted through the keyboard search action.
     */
    String keyWord = "";
    boolean firstLoad = false;
    /**
     * Also gates item taps: only list mode (0) opens a product detail.
     */
    int flag = 0;   // 0 列表显示，1 网格显示
    /**
     * Toggled between 0 and 1 by the sort label and sent with every search request.
     */
    int sort = 0;   // 排序方式

    public ProductFragment() {
    }

    /**
     * Both arguments go unchanged to MainLabController.
     */
    public ProductFragment(TaskCallBack<View> taskCallBack, View prevView) {
        super(taskCallBack, prevView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View productSearchLayout = inflater.inflate(R.layout.product_search_list_layout, null);
        return productSearchLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
        bindEvent();
        firstLoad = true;
        // The first page is requested with the edit text's current content as the keyword,
        // normally empty at this point.
        loadData(page, productName.getText().toString());
    }

    /**
     * 加载UI
     *
     * @param view
     */
    private void initUI(View view) {
        listview = (PullToRefreshListView) view.findViewById(R.id.search_list);
        product_sort = (TextView) view.findViewById(R.id.product_sort);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
        searchInput = (LinearLayout) view.findViewById(R.id.searchInput);
        result_no = (RelativeLayout) view.findViewById(R.id.result_no);
        product_search_back = (RelativeLayout) view.findViewById(R.id.product_search_back);
        medicine_container = (RelativeLayout) view.findViewById(R.id.medicine_container);
        product_search_container = (RelativeLayout) view.findViewById(R.id.product_search_container);
        changeView = (ImageView) view.findViewById(R.id.changeView);
        productName = (EditText) view.findViewById(R.id.product_name_edit);
        // Makes the keyboard offer a search action, which setSearchOnEditorAction handles.
        productName.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        sequence = (ImageView) view.findViewById(R.id.sequence);
        product_search_back.setVisibility(View.GONE);
        //编辑框获取焦点时，隐藏药品页面
        productName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (productName.getText().toString() != null) {
                        medicine_container.setVisibility(View.GONE);
                    } else {
                        medicine_container.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Tapping the medicine container clears the typed text and hides the container; it does
        // not trigger a reload.
        medicine_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productName.setText("");
                medicine_container.setVisibility(View.GONE);
            }
        });
        // Tapping the search area, or the field itself, stretches the search input to full width.
        product_search_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchInput(false);
            }
        });
        productName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchInput(false);
            }
        });
    }

    /**
     * 通过判断，更改搜索框中的搜索按钮 相对布局位置
     *
     * @param isCenter
     */
    private void setSearchInput(Boolean isCenter) {
        // 重新设置搜索框的布局参数
        if (isCenter) {
            // New params carry no layout rules, so any alignment from the XML is dropped;
            // WRAP_CONTENT shrinks the input to its content, while MATCH_PARENT in the other
            // branch fills the row.
            RelativeLayout.LayoutParams relativeLayoutParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            searchInput.setLayoutParams(relativeLayoutParam);
        } else {
            RelativeLayout.LayoutParams relativeLayoutParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            searchInput.setLayoutParams(relativeLayoutParam);
        }
    }

    /**
     * 绑定事件
     */
    private void bindEvent() {
        productName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return setSearchOnEditorAction(v, actionId, event);
            }
        });
        product_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击文本框 切换排序方式并更新排序箭头

                sort = (sort == 0) ? 1 : 0;
                // The arrow follows the new value, arrow_2 for 0 and arrow_1 for 1; sortData then
                // reloads from page 1 in that order.
                if (sort == 0) {
                    sequence.setImageResource(R.drawable.arrow_2);
                }
                if (sort == 1) {
                    sequence.setImageResource(R.drawable.arrow_1);
                }
                sortData();
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With flag 1 (grid) the tap is ignored.
                if (flag != 1) {

                    // The tapped position is shifted down by one, so position 1 maps to the first
                    // product in productInfo.
                    Product product = productInfo.get(position - 1);
                    String sku = product.getSku();

                    // The token is read from the private "data" preferences on every tap rather
                    // than cached.
                    SharedPreferences sp = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                    String token = sp.getString("token", "");
                    Intent i = new Intent(getActivity(), ProductWebDetailActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("title", product.getCommodityName());
                    i.putExtra("sku",sku);
                    try {
                        // The detail page is opened through a cookie-creating endpoint: the token
                        // and the DETAL_URL prefix are URL-encoded as query values, and the sku is
                        // appended after the encoded prefix so it ends up at the end of targetUrl.
                        i.putExtra("link_url", "https://wx.pharmacy.example/wechatAuth/createCookieFromApp?token="
                                + URLEncoder.encode(token, "utf-8") + "&targetUrl="
                                + URLEncoder.encode(ProductDetaService.DETAL_URL, "utf-8") + sku);
                    } catch (Exception e) {
                        // If encoding fails, the exception is only printed; the activity still
                        // starts, but without a link_url extra.
                        e.printStackTrace();
                    }
                    getActivity().startActivity(i);
                }
            }
        });

        changeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 每次切换 变化flag
                flag = (flag == 0) ? 1 : 0;
                // setAdapter swaps the attached adapter and the toggle icon; both adapters share
                // productInfo, so no reload is needed.
                setAdapter(flag);
            }
        });
    }

    /**
     * 搜索相关的事件
     *
     * @param v
     * @param actionId
     * @param event
     * @return
     */
    private Boolean setSearchOnEditorAction(TextView v, int actionId, KeyEvent event) {
        Boolean b = false;
        // Reacts to the keyboard search action or a hardware Enter; any other action returns
        // false, leaving the event unconsumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // 隐藏软键盘
            Log.i("TAG", v.getText().toString());
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard using the edit field's window token.
            imm.hideSoftInputFromWindow(productName.getWindowToken(), 0);
            // 1.清除数据源
            productInfo.clear();
            // Fresh adapters bound to the just-cleared list make the old results disappear before
            // the new page arrives.
            adapter = new ProductListAdapter(getContext(), productInfo);
            productGridAdpter = new ProductGridAdpter(getContext(), productInfo);
            setAdapter(flag);
            keyWord = productName.getText().toString();
            // Page resets to 1 so the new keyword's results start from the first page.
            page = 1;
            // 加载数据
            loadData(page, keyWord);
            // Returning true marks the editor action as consumed.
            b = true;
        }
        return b;
    }

    /**
     * Index of the first row of the most recently appended page. For example, if 20 rows are shown
     * and 20 more arrive, it becomes 20 and row 20 is selected after the rebuild.
     */
    private int lastPosition = 0;

    /**
     * 如果不为空的话就显示数据 设置adapter
     *
     * @param productList
     */
    public void getInit(List<Product> productList) {
        // 这里只有分页下的取到的数据
        if (productList != null) {
            // Recorded before the append so it points at the start of the new rows; the loadData
            // callback sets the same value just before calling here.
            lastPosition = productInfo.size();
            productInfo.addAll(productList);
        }
        // Visibility follows the accumulated list, so a null or empty later page keeps earlier
        // results on screen; result_no appears only when the total is empty.
        if (null != productInfo && !productInfo.isEmpty()) {
            linearLayout.setVisibility(View.VISIBLE);
            result_no.setVisibility(View.GONE);
            // Both adapters are rebuilt on every response and one is reattached according to flag,
            // which resets the scroll position; setSelection below restores it.
            adapter = new ProductListAdapter(getContext(), productInfo);
            productGridAdpter = new ProductGridAdpter(getContext(), productInfo);
            setAdapter(flag);
            // The listener is registered again on each non-empty response; a pull increments page
            // and reloads with the edit text's current content, so the results are appended.
            listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    //1.改变页码
                    page++;
                    //2.加载数据
                    loadData(page, productName.getText().toString());
                }
            });
            // Ends any refresh animation started by a pull.
            listview.onRefreshComplete();

            ListView lvShow = listview.getRefreshableView();
            // Scrolls to the first newly added row.
            lvShow.setSelection(lastPosition);
        } else {
            linearLayout.setVisibility(View.GONE);
            result_no.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 切换设置适配器
     *
     * @param flag
     */
    public void setAdapter(int flag) {
        // flag 0 attaches the list adapter with the change icon; any other value attaches the grid
        // adapter with the change1 icon.
        if (flag == 0) {
            changeView.setBackgroundResource(R.drawable.change);
            listview.setAdapter(adapter);
        } else {
            changeView.setBackgroundResource(R.drawable.change1);
            listview.setAdapter(productGridAdpter);
        }
    }

    /**
     * 升序降序排序：按新的排序方式从第 1 页重新加载
     */
    public void sortData() {
        // The list is cleared and page reset before reloading, so the new sort order is not mixed
        // with rows fetched under the old one.
        productInfo.clear();
        page = 1;
        adapter = new ProductListAdapter(getContext(), productInfo);
        productGridAdpter = new ProductGridAdpter(getContext(), productInfo);
        setAdapter(flag);
        loadData(page, productName.getText().toString());
    }

    /**
     * 对加载数据相关的操作
     *
     * @param page
     * @param keys
     */
    public void loadData(int page, String keys) {
        // A null keyword skips the request and the loading indicator entirely; any non-null text,
        // empty included, is sent as the search keyword.
        if (keys != null) {
            showLoading();
            //加载数据后调用初始化函数
            new ProductService(getContext()).fetchProductsByKeyWord(keys, page, sort, new TaskCallBack<List<Product>>() {
                @Override
                public void callback(List<Product> data) {
                    // The callback hides the loader and ends the refresh before getInit runs; a
                    // null result skips the append but still updates which view is visible.
                    hideLoading();
                    lastPosition = productInfo.size();
                    listview.onRefreshComplete();
                    getInit(data);
                }
            });
        }
    }

    /**
     * Resets to a first page with no keyword: the list, adapters, edit text and page are cleared
     * before page 1 is requested with an empty keyword.
     */
    public void load() {
        productInfo.clear();
        adapter = new ProductListAdapter(getContext(), productInfo);
        productGridAdpter = new ProductGridAdpter(getContext(), productInfo);
        setAdapter(flag);
        productName.setText("");
        page = 1;
        loadData(1, "");
    }

    @Override
    public MainActivity.MainTab getLab() {
        // Identifies this controller to MainActivity as the PRODUCT tab.
        return MainActivity.MainTab.PRODUCT;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
