/*
 * Lets the user review the cart items passed in the "items" extra, pick a province and city,
 * attach up to four prescription photos, and submit the order. onCreate finds the views, wires the
 * listeners and fills the photo slot lists before it loads city data and cart items, because later
 * steps read those views and lists. City data is split into the static cities list and cityMap,
 * which every instance shares. The picker dialog and setDefaultCity read both to fill provinceCode
 * and cityCode. Photos move from the fetch and crop results in onActivityResult into numbered
 * slots, and the paths in ladePhotoLinkedHashMap are sent with the order when the post button is
 * pressed.
 */
package com.jallebex.patient.order.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.R;
import com.jallebex.patient.cart.model.CartItem;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.order.adapter.OrderSubmitItemAdapter;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.order.model.NewOrderText;
import com.jallebex.patient.order.model.OrderDetailModel;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.City;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.ExpandableHeightListView;
import com.jallebex.patient.ui.WheelView;
import com.jallebex.patient.utils.DataCache;
import com.jallebex.patient.utils.FileManager;
import com.jallebex.patient.utils.HttpUtils;
import com.jallebex.patient.utils.PhotoUtil;
import com.jallebex.patient.utils.Tools;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderSubmitActivity extends BaseActivity {
    /**
     * Delete buttons for slots 0 to 3. Each one carries its slot index as its tag, set in
     * initData, and tv_deleteOnClick reads that tag.
     */
    private ImageView tv_delete1,
            tv_delete2,
            tv_delete3,
            tv_delete4;
    /**
     * Last bitmap decoded from a crop result. It is recycled after a successful submit.
     */
    private Bitmap bitmap;
    /**
     * Number of photo slots. showPicture walks this many entries of photoList and
     * photoRelativeLayoutList.
     */
    private final static int mFacssMax = 4;
    private File tempFile;
    private static final int NO_LOADED_PHOTO = 0;        // 未加载图片
    private static final int LOADED_PHOTO = 1;            // 已加载图片
    /**
     * URI of the picked or captured photo. Request 1 or 2 sets it, and the crop result (request 3)
     * reads it.
     */
    Uri uri;

    /**
     * Keys are slot indexes, boxed as Integers, and values are compressed file paths. showPicture
     * renumbers the keys from 0 after a delete, and the whole map goes to submitOrder.
     */
    private LinkedHashMap ladePhotoLinkedHashMap = new LinkedHashMap();//已加载图片的文件路径
    private LinkedHashMap delPhotoLinkedHashMap = new LinkedHashMap();//显示图片对象
    private List photoList = new ArrayList();//存放图片ImageView对象
    private List photoRelativeLayoutList = new ArrayList();//存放图片所在的RelativeLayout对象
    /**
     * Next free slot. The crop result fills photoList.get(photoIndex), and showPicture resets it
     * to the number of photos kept.
     */
    private int photoIndex = 0;

    /**
     * Empties one slot, then calls showPicture to close the gap. Example: with photos in slots 0,
     * 1 and 2, deleting slot 1 moves the photos of old slots 0 and 2 into slots 0 and 1, and
     * photoIndex becomes 2.
     */
    View.OnClickListener tv_deleteOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView tv_delete = (ImageView) v;

            // The tag is the slot index set in initData, running from 0 for tv_delete1 to 3 for
            // tv_delete4.
            int index = Integer.valueOf(tv_delete.getTag().toString()).intValue();
            ImageView imageView = (ImageView) photoList.get(index);
            RelativeLayout relativeLayout = (RelativeLayout) photoRelativeLayoutList.get(index);

            // The bitmap is cleared before showPicture runs, because showPicture keeps only the
            // slots whose drawable still holds a bitmap.
            imageView.setImageBitmap(null);
            imageView.setTag(NO_LOADED_PHOTO);

            // index is boxed to an Integer here, which matches the keys put by onActivityResult
            // and showPicture.
            ladePhotoLinkedHashMap.remove(index);
            relativeLayout.setVisibility(View.GONE);
            // A slot is free again, so the add control is shown even if it was hidden when the
            // fourth photo loaded.
            rl_prescription_photos.setVisibility(View.VISIBLE);
            showPicture();
        }
    };
    View.OnClickListener img_prescription_photosOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // A new name is made before each fetch. Request 1 in onActivityResult reads the temp
            // file by this name.
            PHOTO_FILE_NAME = getPhotoFileName();
            PhotoUtil.fetchImage(context, PHOTO_FILE_NAME, getString(R.string.btn_add_prs_pic));

        }
    };
    private String PHOTO_FILE_NAME;
    private ImageView img_prescription_photos, img_prescription_photos1, img_prescription_photos2, img_prescription_photos3, img_prescription_photos4;
    private RelativeLayout rl_prescription_photos, rl_prescription_photos1, rl_prescription_photos2, rl_prescription_photos3, rl_prescription_photos4;
    private ExpandableHeightListView order_items_list;
    private OrderSubmitItemAdapter orderMedicineAdapter;
    private TextView buy_order_province, buy_order_city;
    private RelativeLayout select_city, custom_service;
    private List<CartItem> cList;
    private List<OrderDetailModel> orderDetailModels;
    /**
     * Parent id that marks a top-level entry (a province) in separateCity.
     */
    private static final String PARENT_CITY_CODE = "0";
    /**
     * Maps a province code to its on-sale cities, in input order. It is static, so it lives across
     * instances of this activity along with cities.
     */
    private static final HashMap<String, List<City>> cityMap = new HashMap<>();
    /**
     * Top-level on-sale entries, in input order. The picker and the default lookup index into this
     * list.
     */
    private static final List<City> cities = new ArrayList<>();
    private LayoutInflater mInflater;

    /**
     * Codes of the chosen province and city, sent in NewOrderText. They stay null until
     * setDefaultCity or the picker sets them.
     */
    private String provinceCode;
    private String cityCode;
    private Context context;
    private RelativeLayout post_order_btn;

    private ScrollView order_scrollview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved view state is restored when
        // the activity is recreated.
        super.onCreate(null);
        setContentView(R.layout.order_submit_layout);

        // The order matters: bindEvent and initData use views found by initUI, and showPicture
        // later needs the slot lists that initData fills.
        initUI();
        bindEvent();
        initData();
        // loadData may call setDefaultCity at once, before context and mInflater are set below.
        // setDefaultCity uses getBaseContext, and the picker reads context only when it is clicked
        // later.
        loadData();

        mInflater = LayoutInflater.from(this);
        context = this;
        // Without the items extra, orderDetailModels stays null. renderOrders still runs, and
        // checkOrder then refuses to submit.
        cList = (List<CartItem>) getIntent().getSerializableExtra("items");
        if (cList != null) {
            toOrderList(cList);
        }
        renderOrders();
    }

    private void loadData() {
        // When the cache is empty, the list is fetched and parsed with the gson instance from
        // BaseActivity, and the default city is chosen only inside that async callback.
        if (DataCache.getCityList().isEmpty()) {
            new PersonalService(this).getCityStr(new TaskCallBack<String>() {
                @Override
                public void callback(String data) {
                    List<City> list = gson.fromJson(data, new TypeToken<List<City>>() {
                    }.getType());
                    separateCity(list);
                    setDefaultCity();
                }
            });
        } else {
            // The static lists outlive this activity, so they are filled from the cache only while
            // empty; separating the same list again would append duplicate entries.
            if (cities.isEmpty()) {
                separateCity(DataCache.getCityList());
            }
            setDefaultCity();
        }
    }

    /**
     * Keeps only entries with isSale == 1. Entries whose parent id is "0" go to cities, and the
     * rest are grouped in cityMap by parent id, so a province code keys its cities. New entries
     * are appended to the existing static lists.
     */
    public void separateCity(List<City> list) {

        for (City city : list) {
            if (city.getIsSale() == 1) {
                if (PARENT_CITY_CODE.equals(city.getParentId())) {
                    cities.add(city);
                } else {
                    List<City> c = cityMap.get(city.getParentId());
                    if (c == null) {
                        c = new ArrayList<>();
                        cityMap.put(city.getParentId(), c);
                    }
                    c.add(city);
                }
            }
        }
    }

    private void initUI() {
        img_prescription_photos = (ImageView) findViewById(R.id.img_prescription_photos);
        img_prescription_photos1 = (ImageView) findViewById(R.id.img_prescription_photos1);
        img_prescription_photos2 = (ImageView) findViewById(R.id.img_prescription_photos2);
        img_prescription_photos3 = (ImageView) findViewById(R.id.img_prescription_photos3);
        img_prescription_photos4 = (ImageView) findViewById(R.id.img_prescription_photos4);

        rl_prescription_photos = (RelativeLayout) findViewById(R.id.rl_prescription_photos);
        rl_prescription_photos1 = (RelativeLayout) findViewById(R.id.rl_prescription_photos1);
        rl_prescription_photos2 = (RelativeLayout) findViewById(R.id.rl_prescription_photos2);
        rl_prescription_photos3 = (RelativeLayout) findViewById(R.id.rl_prescription_photos3);
        rl_prescription_photos4 = (RelativeLayout) findViewById(R.id.rl_prescription_photos4);

        select_city = (RelativeLayout) findViewById(R.id.select_city);

        tv_delete1 = (ImageView) findViewById(R.id.tv_delete1);
        tv_delete2 = (ImageView) findViewById(R.id.tv_delete2);
        tv_delete3 = (ImageView) findViewById(R.id.tv_delete3);
        tv_delete4 = (ImageView) findViewById(R.id.tv_delete4);

        img_prescription_photos.setOnClickListener(img_prescription_photosOnClick);
        tv_delete1.setOnClickListener(tv_deleteOnClick);
        tv_delete2.setOnClickListener(tv_deleteOnClick);
        tv_delete3.setOnClickListener(tv_deleteOnClick);
        tv_delete4.setOnClickListener(tv_deleteOnClick);

        post_order_btn = (RelativeLayout) findViewById(R.id.post_order);
        order_items_list = (ExpandableHeightListView) findViewById(R.id.order_items_list);
        buy_order_province = (TextView) findViewById(R.id.buy_order_province);
        buy_order_city = (TextView) findViewById(R.id.buy_order_city);

        order_scrollview = (ScrollView) findViewById(R.id.order_scrollview);
        custom_service = (RelativeLayout) findViewById(R.id.custom_service);

        // Scrolls the outer ScrollView to the top whenever the item list gains or loses focus.
        order_items_list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                order_scrollview.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    private void bindEvent() {
        tv_delete1.setOnClickListener(tv_deleteOnClick);
        tv_delete2.setOnClickListener(tv_deleteOnClick);
        tv_delete3.setOnClickListener(tv_deleteOnClick);
        tv_delete4.setOnClickListener(tv_deleteOnClick);

        custom_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.showPhoneInfo(OrderSubmitActivity.this);
            }
        });

        select_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh wheel layout is inflated each time the dialog opens.
                View view = mInflater.inflate(R.layout.province_city_wheel_view, null);
                final WheelView provinceView = (WheelView) view.findViewById(R.id.province);
                final WheelView cityView = (WheelView) view.findViewById(R.id.city);
                final ArrayList<String> pList = new ArrayList<String>();
                for (City city : cities) {
                    pList.add(city.getName());
                }
                provinceView.setItems(pList);
                // Without this guard, getCityStrings(1) would read cities.get(0) from an empty
                // list.
                if (cities.size() > 0) {
                    cityView.setItems(getCityStrings(1));
                    cityView.setSeletion(0);
                }

                // This value is compared with province names exactly as listed, and with every
                // city name in each province.
                String defultCity = Tools.getCity(context);

                // provinceIndex is zero-based. A match on a city name also selects its
                // province. The last match in the loop wins.
                int provinceIndex = 0;
                if (defultCity != null) {
                    for (String s : pList) {
                        if (defultCity.equals(s)) {
                            provinceView.setSeletion(provinceIndex);
                            // the city wheel lists this province's cities, as confirming reads them
                            cityView.setItems(getCityStrings(provinceIndex + 1));
                            cityView.setSeletion(0);
                        }

                        // Each province's cities are checked as well. A city match sets both
                        // wheels, and because it runs after the province check, it overrides that
                        // check for the same province.
                        ArrayList<String> strlist = getCityStrings(provinceIndex + 1);
                        int cityIndex = 0;
                        for (String s2 : strlist) {
                            if (defultCity.equals(s2)) {
                                provinceView.setSeletion(provinceIndex);
                                cityView.setItems(strlist);
                                cityView.setSeletion(cityIndex);
                            }
                            cityIndex++;
                        }
                        provinceIndex++;
                    }
                }

                provinceView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int position, String item) {
                        // position goes straight to getCityStrings, so the code treats wheel
                        // positions as one-based, unlike setSeletion, which takes a zero-based
                        // index.
                        ArrayList<String> strlist = getCityStrings(position);
                        cityView.setItems(strlist);
                        cityView.setSeletion(0);
                    }
                });


                new AlertDialog.Builder(context).setTitle(getString(R.string.address_select_provice)).setView(view).setNegativeButton(getString(R.string.btn_close), null)
                        .setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getPostion is used as one-based, so position 1 reads
                                // cities.get(0). The city is looked up the same way in the chosen
                                // province's list in cityMap.
                                if (cities.size() > 0) {
                                    provinceCode = cities.get(provinceView.getPostion() - 1).getCode();
                                    buy_order_province.setText(provinceView.getSeletedItem());

                                    City city = cityMap.get(provinceCode).get(cityView.getPostion() - 1);
                                    if (city != null) {
                                        cityCode = city.getCode();
                                    }

                                    buy_order_city.setText(cityView.getSeletedItem());
                                }
                            }
                        }).show();
            }
        });

        post_order_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // && short-circuits, so the photo files are checked only after the items and
                // province pass. Each check shows its own tip.
                if (checkOrder() && checkFile()) {
                    showLoading();
                    // The button stays disabled until the callback runs, so another tap cannot
                    // send the order again while the request is pending.
                    post_order_btn.setClickable(false);
                    post_order_btn.setEnabled(false);
                    // Only the province and city codes, the device info and the item list are
                    // filled, and the five other fields are sent as null.
                    NewOrderText order = new NewOrderText(provinceCode, cityCode, HttpUtils.deviceInfo(), null, null, null, null, null, getItems());
                    new OrderService(context).submitOrder(order, ladePhotoLinkedHashMap, new TaskCallBack<ReturnData>() {
                        @Override
                        public void callback(ReturnData data) {
                            hideLoading();
                            post_order_btn.setClickable(true);
                            post_order_btn.setEnabled(true);
                            if (data != null && data.isOk()) {

                                // On success the photo state is dropped and the last bitmap is
                                // recycled before OrderCheckingActivity starts and this activity
                                // finishes.
                                if (ladePhotoLinkedHashMap != null) {
                                    ladePhotoLinkedHashMap = null;
                                }
                                if (delPhotoLinkedHashMap != null) {
                                    delPhotoLinkedHashMap = null;
                                }
                                if (photoList != null) {
                                    photoList = null;
                                }
                                if (photoRelativeLayoutList != null) {
                                    photoRelativeLayoutList = null;
                                }
                                if (tempFile != null) {
                                    tempFile = null;
                                }
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                    bitmap = null;
                                }

                                System.gc();


                                Intent intent = new Intent();
                                intent.setClass(context, OrderCheckingActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();

                            } else {
                                // Shows the server message when there is one, otherwise a generic
                                // failure text. The photos and choices stay in place for another
                                // try.
                                if (data != null && data.getMsg() != null) {
                                    tips(data.getMsg());
                                } else {
                                    tips(getResources().getString(R.string.btn_msg_fail));
                                }
                            }

                        }
                    });
                }
            }
        });

    }

    /**
     * position is one-based, so 1 reads cities.get(0). The province's code must key a list in
     * cityMap, because the loop reads that list directly. Names come back in the order
     * separateCity added them.
     */
    private ArrayList<String> getCityStrings(int position) {
        ArrayList<String> back = new ArrayList<>();
        City city = cities.get(position - 1);
        List<City> list = cityMap.get(city.getCode());
        for (City c : list) {
            back.add(c.getName());
        }
        return back;
    }

    /**
     * Sets up the four slots. Index i in photoList, photoRelativeLayoutList and
     * delPhotoLinkedHashMap is the same slot, and it matches the delete button with tag i.
     */
    public void initData() {
        rl_prescription_photos1.setVisibility(View.GONE);
        rl_prescription_photos2.setVisibility(View.GONE);
        rl_prescription_photos3.setVisibility(View.GONE);
        img_prescription_photos1.setTag(NO_LOADED_PHOTO);
        img_prescription_photos2.setTag(NO_LOADED_PHOTO);
        img_prescription_photos3.setTag(NO_LOADED_PHOTO);
        img_prescription_photos4.setTag(NO_LOADED_PHOTO);

        tv_delete1.setTag(0);
        tv_delete2.setTag(1);
        tv_delete3.setTag(2);
        tv_delete4.setTag(3);

        photoList.add(0, img_prescription_photos1);
        photoList.add(1, img_prescription_photos2);
        photoList.add(2, img_prescription_photos3);
        photoList.add(3, img_prescription_photos4);
        Iterator iterator = photoList.iterator();
        while (iterator.hasNext()) {
            ImageView imageView = (ImageView) iterator.next();
            imageView.setImageBitmap(null);
        }

        photoRelativeLayoutList.add(0, rl_prescription_photos1);
        photoRelativeLayoutList.add(1, rl_prescription_photos2);
        photoRelativeLayoutList.add(2, rl_prescription_photos3);
        photoRelativeLayoutList.add(3, rl_prescription_photos4);

        delPhotoLinkedHashMap.put(0, img_prescription_photos1);
        delPhotoLinkedHashMap.put(1, img_prescription_photos2);
        delPhotoLinkedHashMap.put(2, img_prescription_photos3);
        delPhotoLinkedHashMap.put(3, img_prescription_photos4);
    }

    /**
     * Compacts the photos into the lowest slots after a delete. It first gathers the bitmaps and
     * paths of all filled slots, hides and clears every slot and empties the path map. It then
     * puts them back into slots 0, 1 and so on, and sets photoIndex to the count.
     */
    public void showPicture() {
        ArrayList<Bitmap> bitmapArrayList = new ArrayList<Bitmap>();
        ArrayList<String> strarr = new ArrayList<String>();

        for (int i = 0; i < mFacssMax; i++) {
            ImageView imageView = (ImageView) photoList.get(i);
            RelativeLayout relativeLayout = (RelativeLayout) photoRelativeLayoutList.get(i);
            relativeLayout.setVisibility(View.GONE);
            BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();

            // Only slots that still hold a bitmap are kept, in slot order.
            if (bd.getBitmap() != null) {
                bitmapArrayList.add(bd.getBitmap());
            }
            imageView.setImageBitmap(null);
            // Paths are gathered in the same slot order, so the i-th kept bitmap pairs with the
            // i-th kept path below.
            if (ladePhotoLinkedHashMap.get(i) != null) {
                strarr.add((String) ladePhotoLinkedHashMap.get(i));
            }
        }

        ladePhotoLinkedHashMap.clear();

        for (int i = 0; i < bitmapArrayList.size(); i++) {
            Bitmap bitmap = bitmapArrayList.get(i);
            ImageView imageView = (ImageView) photoList.get(i);
            RelativeLayout relativeLayout = (RelativeLayout) photoRelativeLayoutList.get(i);
            relativeLayout.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            // Keys are renumbered to match the new slot. For example, the path from old slot 2
            // becomes key 1 when slot 1 was deleted.
            ladePhotoLinkedHashMap.put(i, strarr.get(i));
        }

        // The next photo goes right after the last kept one.
        photoIndex = bitmapArrayList.size();
    }

    /*
     * 获取照片文件名
     */
    private String getPhotoFileName() {
        // The millisecond timestamp prefix gives each fetch its own name, unless two fetches fall
        // in the same millisecond.
        return System.currentTimeMillis() + "temp_photo.jpg";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result skips all handling, including the super call at the end.
        if (resultCode != RESULT_CANCELED) {
            // Request 2 reads the photo's URI from the returned intent. On KitKat the URI is first
            // resolved to a file path, and the crop gets a file URI; otherwise the crop gets the
            // returned URI, and the path is resolved afterwards.
            if (requestCode == 2) {
                if (data != null) {
                    if (PhotoUtil.isKitKat()) {
                        uri = data.getData();
                        tempFile = new File(PhotoUtil.getPath(context, uri));
                        PhotoUtil.photoCrop(context, Uri.fromFile(tempFile), 0, 0);
                    } else {
                        uri = data.getData();
                        PhotoUtil.photoCrop(context, uri, 0, 0);
                        tempFile = new File(PhotoUtil.getPath(context, uri));
                    }
                }
            } else if (requestCode == 1) {
                if (PhotoUtil.hasSdcard()) {
                    tempFile = FileManager.getPhotoTmpFile(PHOTO_FILE_NAME);
                    uri = Uri.fromFile(tempFile);
                    PhotoUtil.photoCrop(context, uri, 0, 0);
                } else {
                    Toast.makeText(this, getString(R.string.photo_sdcard_alert), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 3) {
                try {

                    // Returning here also skips the super call below.
                    if (uri == null) {
                        return;
                    }
                    bitmap = PhotoUtil.getBitmapFromUri(context, uri);
                    // The photo is stored compressed under a name taken from tempFile, set by
                    // request 1 or 2. If that fails the photo is neither shown nor sent, and the
                    // user is asked to add it again.
                    String path = tempFile == null ? null : PhotoUtil.compressImageTemp(context, bitmap, tempFile.getAbsolutePath());
                    if (bitmap != null && path != null) {
                        // Fills the next free slot. Index 3 is the fourth and last slot, so the
                        // add control is hidden once it fills.
                        ImageView imageView = (ImageView) photoList.get(photoIndex);
                        RelativeLayout relativeLayout = (RelativeLayout) photoRelativeLayoutList.get(photoIndex);
                        imageView.setImageBitmap(bitmap);
                        imageView.setTag(LOADED_PHOTO);
                        relativeLayout.setVisibility(View.VISIBLE);
                        if (photoIndex == 3) {
                            rl_prescription_photos.setVisibility(View.GONE);
                        }
                        ladePhotoLinkedHashMap.put(photoIndex, path);
                        photoIndex++;
                    } else {
                        tips(getString(R.string.photo_to_order));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Builds a new adapter over orderDetailModels on each call. The list may be null when no items
     * arrived.
     */
    public void renderOrders() {
        orderMedicineAdapter = new OrderSubmitItemAdapter(this, orderDetailModels);
        order_items_list.setAdapter(orderMedicineAdapter);
    }

    /**
     * Copies each cart item's fields into a new OrderDetailModel and replaces orderDetailModels.
     * Spec and unit are joined with "/", so "10mg" and "box" give "10mg/box", and the quantity
     * becomes a BigDecimal amount.
     */
    public List<OrderDetailModel> toOrderList(List<CartItem> cList) {
        orderDetailModels = new ArrayList<>();
        for (CartItem cItem : cList) {
            OrderDetailModel order = new OrderDetailModel();

            order.setSku(cItem.getSku());
            order.setCommonName(cItem.getCommodityName());
            order.setAmount(new BigDecimal(cItem.getQuantity()));
            order.setSpec(cItem.getSpec() + "/" + cItem.getUnit());
            order.setImagePath(cItem.getImagePath());

            order.setDrugForm(cItem.getDrugForm());
            order.setProjectShortName(cItem.getProjectShortName());

            orderDetailModels.add(order);
        }
        return orderDetailModels;
    }

    /**
     * Returns true only when there is at least one item and a province name is shown. Otherwise it
     * shows the tip for the first check that fails.
     */
    public boolean checkOrder() {
        if (orderDetailModels == null || orderDetailModels.size() == 0) {
            tips(getString(R.string.need_select_drug));
        } else if (StringUtils.isEmpty(buy_order_province.getText().toString())) {
            tips(getString(R.string.take_product_city2));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Needs at least one photo path, and each path's file must exist and be non-empty. A missing
     * file also reports length 0, so it is deleted and its entry removed through the iterator,
     * which is the allowed way to remove entries during the walk. Any failure shows one tip and
     * returns false, and the user must press post again.
     */
    public boolean checkFile() {
        boolean b = true;

        if (ladePhotoLinkedHashMap.isEmpty()) {
            b = false;
        }
        Iterator iterator = ladePhotoLinkedHashMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            String filepath = ladePhotoLinkedHashMap.get(key).toString();
            File photoFile = new File(filepath);
            if (!photoFile.exists()) {
                b = false;
            }
            if (photoFile.length() == 0) {
                photoFile.delete();
                iterator.remove();
                b = false;
            }
        }
        if (!b) tips(getString(R.string.photo_to_order));
        return b;
    }

    /**
     * Builds one map per item, with productId taken from the sku and quantity as the amount's
     * string form, in the order of orderDetailModels.
     */
    public List<Map<String, String>> getItems() {
        List<Map<String, String>> list = new ArrayList<>();
        for (OrderDetailModel model : orderDetailModels) {
            Map<String, String> map = new HashMap<>();
            map.put("productId", model.getSku());
            map.put("quantity", model.getAmount() + "");
            list.add(map);
        }
        return list;
    }

    /**
     * Preselects the province and city from Tools.getCity. A province matches when
     * Tools.getCityName of its name equals that value, and this picks the province's first city. A
     * city matches by its exact name and picks that city. Every province is checked, so a later
     * match overrides an earlier one. Example: a value equal to the third city of the second
     * province sets provinceCode from cities.get(1) and cityCode from index 2 of that province's
     * list.
     */
    public void setDefaultCity() {
        final ArrayList<String> pList = new ArrayList<String>();
        for (City city : cities) {
            pList.add(city.getName());
        }

        String defultCity = Tools.getCity(this.getBaseContext());

        int provinceIndex = 0;
        if (defultCity != null) {
            for (String s : pList) {
                if (defultCity.equals(Tools.getCityName(s))) {
                    buy_order_province.setText(s);
                    provinceCode = cities.get(provinceIndex).getCode();
                    // Takes the first on-sale city of the matched province, so that province must
                    // have at least one city in cityMap.
                    City c = cityMap.get(provinceCode).get(0);
                    cityCode = c.getCode();
                    buy_order_city.setText(c.getName());
                }

                // Runs for every province, whether or not its name matched, so a city match in
                // this province overrides the province match above.
                ArrayList<String> strlist = getCityStrings(provinceIndex + 1);

                int cityIndex = 0;
                for (String s2 : strlist) {
                    if (defultCity.equals(s2)) {
                        buy_order_province.setText(s);
                        provinceCode = cities.get(provinceIndex).getCode();
                        buy_order_city.setText(s2);
                        cityCode = cityMap.get(provinceCode).get(cityIndex).getCode();
                    }
                    cityIndex++;
                }
                provinceIndex++;
            }
        }
    }
}
