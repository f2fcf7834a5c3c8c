package com.jallebex.patient.home.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.viewpagerindicator.CirclePageIndicator;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.box.activity.MyMedicineBoxActivity;
import com.jallebex.patient.common.model.Activities;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.doctor.activity.MyDoctorActivity;
import com.jallebex.patient.home.activity.BuyPhotoActivity;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.home.activity.HealthActivity;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.home.activity.NewsListActivity;
import com.jallebex.patient.home.activity.PharmacyActivity;
import com.jallebex.patient.home.activity.PharmacyListActivity;
import com.jallebex.patient.home.data.HomeService;
import com.jallebex.patient.home.data.PharmacyService;
import com.jallebex.patient.home.model.ActivityData;
import com.jallebex.patient.home.model.Banners;
import com.jallebex.patient.home.model.Message;
import com.jallebex.patient.home.model.Pharmacy;
import com.jallebex.patient.home.model.SellerServiceModel;
import com.jallebex.patient.order.activity.OrderListActivity;
import com.jallebex.patient.personal.activity.AuthenticationInfoActivity;
import com.jallebex.patient.personal.activity.PositionActivity;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.City;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.prescription.activity.PrescriptionActivity;
import com.jallebex.patient.prescription.model.PrsCheckStatus;
import com.jallebex.patient.product.activity.ProductSearchActivity;
import com.jallebex.patient.tasks.AbstractTask;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.ui.ObservableScrollView;
import com.jallebex.patient.utils.CryptUtils;
import com.jallebex.patient.utils.DataCache;
import com.jallebex.patient.utils.HttpUtils;
import com.jallebex.patient.utils.Tools;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

@SuppressLint("ValidFragment") 
public class HomeFragment extends MainLabController {

    private ViewPager mBannerPager; //轮播图
    private LayoutInflater mInflater;
    private List<Activities> activeList;
    private SharedPreferences pre;
    private String token;

    private RelativeLayout seachLayout// 搜索布局
    ,home_box_img,home_charity_img;//我的药箱
    private LinearLayout home_buy_phramry,home_buy_phone,home_buy_photo;//采购药品 //我的药店
    private TextView home_position_text;//首页定位
    private CirclePageIndicator indicator;
    // ======我的工具服务的布局：2行3列===========
    private int tools_row = 2;
    private int tools_col = 3;
    private ObservableScrollView scrollView;
    private RelativeLayout home_doctor_img, home_health_img;
    private boolean firstLoad = false;
    private Gson gson = new Gson();
    private TaskCallBack<Boolean> bannersLoadedCallback;// 是否完成加载图片
    public Timer timer=null;
    public TimerTask task=null;
    private String  cityName=null;
    View mainView;

    private List<Message> msglist = new ArrayList<Message>();
    private RelativeLayout home_message_icon;//消息图标
    private TextView home_message_num;//消息条数

    public HomeFragment(TaskCallBack<View> adviser, View holder) {
        super(adviser, holder);
    }

    public HomeFragment() {
        super();
    }

    public void setTaskCallBack(TaskCallBack<Boolean> bannersLoadedCallback) {
        this.bannersLoadedCallback = bannersLoadedCallback;
    }
    OrderListActivity.Filter mfilter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        mainView = inflater.inflate(R.layout.home_layout, null);
        firstLoad = true;
        return mainView;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        initUI();
        bindEvent();
        //定时器加载信息
        asynLoadData();
    }


    /**
     * 初始化所有控件
     */
    public void initUI() {
        pre=getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
         if (pre!=null){
            token=pre.getString("token","");
        }
        // 轮播图
        mBannerPager = (ViewPager) mainView.findViewById(R.id.home_banner);
         indicator=(CirclePageIndicator)mainView.findViewById(R.id.home_indicator);

        seachLayout = (RelativeLayout) mainView.findViewById(R.id.home_search_container);



        home_buy_phramry=(LinearLayout) mainView.findViewById(R.id.home_buy_phramry);
        home_buy_phone =(LinearLayout) mainView.findViewById(R.id.home_buy_phone);
        home_buy_photo =(LinearLayout) mainView.findViewById(R.id.home_buy_photo);

        home_position_text=(TextView)mainView.findViewById(R.id.home_position_text);
        home_message_num=(TextView)mainView.findViewById(R.id.home_message_num);
        home_message_icon =(RelativeLayout) mainView.findViewById(R.id.home_message_icon);


        home_box_img = (RelativeLayout) mainView.findViewById(R.id.home_box_img);//我的药箱
        home_charity_img=(RelativeLayout) mainView.findViewById(R.id.home_charity_img);//慈善活动
        home_doctor_img = (RelativeLayout) mainView.findViewById(R.id.home_doctor_img);
        home_health_img = (RelativeLayout) mainView.findViewById(R.id.home_health_img);

        home_message_num.setVisibility(View.GONE);

        // ==========服务电话


        home_buy_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.showPhoneInfo(v.getContext());
            }
        });

        //采购拍照
        home_buy_photo.setOnClickListener(new LoginEvent() {
            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View v) {
                Intent buy_photo=new Intent(HomeFragment.this.getActivity(),BuyPhotoActivity.class);
                buy_photo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(buy_photo);
            }
        });
            // 采购药品
      home_buy_phramry.setOnClickListener(new View.OnClickListener() {
          @Override
             public void onClick(View v) {
           // 根据定位获取药店
              final String cityCode=DataCache.getCityCode(v.getContext());
              Object longitude=DataCache.getData("longtitude");
              Object latitude=DataCache.getData("latitude");
              if(cityCode!=null&&longitude!=null&&latitude!=null){
                  new PharmacyService(HomeFragment.this.getContext()).fetchPharmacy(""+latitude,""+longitude,cityCode,new TaskCallBack<String>() {
                      @Override
                      public void callback(String t) {
                          if(t!=null)
                          try {
                              JSONObject jsonObject=new JSONObject(t);
                              //Pharmacy
                            if(jsonObject.length()>0){
                                Pharmacy pharmacy=gson.fromJson(t,Pharmacy.class);
                                JSONArray sellerServiceModels=jsonObject.optJSONArray("sellerServiceModels");

                                if(sellerServiceModels!=null){
                                    List<SellerServiceModel> sellerServiceModelList=gson.fromJson(sellerServiceModels.toString(),new TypeToken<List<SellerServiceModel>>(){}.getType());
                                    pharmacy.setSellerServiceModelList(sellerServiceModelList);
                                }
                                Intent intent=new Intent(HomeFragment.this.getActivity(),PharmacyActivity.class);
                                intent.putExtra("item",pharmacy);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The clicked view's context: the fragment may be gone (rotation)
                                // when the reply comes.
                                v.getContext().startActivity(intent);
                            }else{
                                Intent intent = new Intent(HomeFragment.this.getActivity(), PharmacyListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                v.getContext().startActivity(intent);
                            }
                          } catch (JSONException e) {
                              e.printStackTrace();
                          }

                      }
                  });
              }else{
                  Intent  intent=new Intent(HomeFragment.this.getActivity(),PharmacyListActivity.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  getContext().startActivity(intent);
              }

            }
        });
        //定位
        home_position_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent intent=new Intent(HomeFragment.this.getContext(),PositionActivity.class);
                intent.putExtra("cityName",home_position_text.getText().toString());
                startActivityForResult(intent, 1);
            }
        });
        //消息
        home_message_icon.setOnClickListener(new LoginEvent() {
            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View v) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), NewsListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        //慈善活动
        home_charity_img.setOnClickListener(new LoginEvent() {
            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View view) {
                String token_1 = getApplicationContext()
                        .getSharedPreferences("data", Context.MODE_PRIVATE)
                        .getString("token", "");
                    Intent intent_jump = new Intent(getContext(), CharityEventActivity.class);
                    intent_jump.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_jump.putExtra("title", getString(R.string.charity_txt));
                    try {
                        intent_jump.putExtra("link_url", "https://wx.medshop.example/wechatAuth/createCookieFromApp?token=" + URLEncoder.encode(token_1, "utf-8") + "&targetUrl=https://wx.medshop.example/cishan/charity_1.html");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    getContext().startActivity(intent_jump);
            }
        });

        home_health_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), HealthActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        //========== 我的药箱
        home_box_img.setOnClickListener(new LoginEvent() {
            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View view) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), MyMedicineBoxActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        // ============ 我的医生
        home_doctor_img.setOnClickListener(new LoginEvent() {

            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View view) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), MyDoctorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        loadHomeMedicines();
        loadBannersData();
        loadExchang();
    }

    /**
     * 控件和逻辑
     */
    public void bindEvent() {
        seachLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeFragment.this.getContext(), ProductSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            }
        });


    }

    public void loadHomeMedicines() {
        if (activeList == null) {
           HomeService.fetchActivities(new TaskCallBack<ActivityData>() {
                @Override
                public void callback(ActivityData t) {
                    if (t != null) {
                        HomeFragment.this.renderMedicines(t.getActivities());
                    }
                }
            });
        } else {
            renderMedicines(activeList);
        }
    }

    private void loadExchang(){
      final  User user=GlobalEnvironment.getEnv().getUser_2();
        new HomeService(getContext()).fetvchPioint(new TaskCallBack<com.jallebex.patient.common.model.ReturnData>() {
            @Override
            public void callback(com.jallebex.patient.common.model.ReturnData t) {
                if (t != null && t.isOk()) {
                    try {
                        JSONObject obj=new JSONObject(t.getData());
                        BigDecimal exchangeRatio=new BigDecimal(obj.getString("exchangeRatio"));
                        BigDecimal exchangeRatioLimit=new BigDecimal(obj.getString("exchangeRatioLimit"));
                       if(user!=null){
                           user.setExchangeRatio(exchangeRatioLimit);
                       }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 获取轮播图的数据
     */
    private void loadBannersData() {
        new HomeService(getContext()).fetchBanners(new TaskCallBack<ReturnData>() {
            @Override
            public void callback(ReturnData t) {
                        if (t != null && t.isOk()) {
                            List<Banners> banners = getBanners(t);
                            if (banners.size() > 0) {
                                BannersAdapter adapter = new BannersAdapter(banners);
                                mBannerPager.setAdapter(adapter);
                                indicator.setViewPager(mBannerPager);
                                indicator.setFillColor(Color.rgb(0,121,201));
                            } else {
                                tips(mainView.getResources().getString(R.string.result_null));
                            }
                            if (bannersLoadedCallback != null) {// 通知轮播图数据加载完成
                                bannersLoadedCallback.callback(true);
                            }
                        }
                    }
                });
    }

    /**
     * 轮播图适配器
     */
    private class BannersAdapter extends PagerAdapter {
        List<Banners> mBanners;

        BannersAdapter(List<Banners> banners) {
            mBanners = banners;
        }

        @Override
        public int getCount() {
            return ( mBanners== null) ? 0 : mBanners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Banners b = mBanners.get(position);
            View view = mInflater.inflate(R.layout.common_blank, null);
            ImageView image = (ImageView) view.findViewById(R.id.banner_image);
            ProgressBar bar = (ProgressBar) view.findViewById(R.id.image_loading);
            showImage(image, b.getImage(), bar);
            container.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeFragment.this.getContext(), CharityEventActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title", b.getTitle());
                    if(b.getRedirectWay() == null||b.getRedirectWay().equals("")||b.getRedirectWay().equals(" ")) {
                        intent.putExtra("link_url", "https://api.medshop.example/appActivity/getBannerDetailById.do?id=" + b.getBannerId());
                    }
                    else {
                        intent.putExtra("link_url",b.getRedirectWay());
                    }
                    startActivity(intent);
                }
            });
            return view;
        }

        private void showImage(final ImageView view, String url,
                               final ProgressBar bar) {
            bar.setVisibility(View.VISIBLE);
            ImageDownloader downloader = new ImageDownloader(new TaskCallBack<Bitmap>() {
                @Override
                public void callback(Bitmap t) {

                        bar.setVisibility(View.GONE);
                        final RelativeLayout relativeLayout = (RelativeLayout) mBannerPager.getParent();
                        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
                        if (t != null) {
                            // The view's resources: the fragment may be gone (rotation) when the
                            // image comes.
                            view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), t));
                            layoutParams.height = (int) (mBannerPager.getMeasuredWidth() * 0.5648148148148148);
                            relativeLayout.setLayoutParams(layoutParams);
                        } else {
                            layoutParams.height = (int) (relativeLayout.getMeasuredWidth() * 0.5648148148148148);
                            relativeLayout.setLayoutParams(layoutParams);
                        }

                }
            });
            downloader.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR,
                    url);
        }
    }

    /**
     * 将服务器返回的轮播图数据转换为对象
     *
     * @param t
     * @return
     */
    private List<Banners> getBanners(ReturnData t) {
        List<Banners> ret = new ArrayList<Banners>();
        if (t != null && t.isOk() && t.getData() != null) {
            try {
                JSONArray array = new JSONArray(t.getData());
                for (int i = 0; i < array.length(); i++) {
                    Banners banners = gson.fromJson(array.getJSONObject(i)
                            .toString(), Banners.class);
                    ret.add(banners);
                }
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    public void showMessage(List<Message> msglist) {

            if (msglist.isEmpty()) {
                resetNews();
            } else {
                Message msg = msglist.get(0);
                msg.getParameters();
                msg.getUid();

            }

    }

    private void openNotification(Context context, String parameters, String newId) {
        Intent intents = null;
        Log.i("TAG", "JPush_" + parameters);
        try {
            JSONObject json = new JSONObject(parameters == null ? "" : parameters);
            String tempId = json.getString("tempId");
            JSONObject content = json.getJSONObject("content");
            String status = content.getString("status");
            Log.i("TAG",status);
            if (tempId.equals("200") && status != null) {
                if (status.equals("1")) {
                    mfilter = OrderListActivity.Filter.PROGRESS;
                    intents = new Intent(context, OrderListActivity.class);
                    intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intents.putExtra("status", mfilter);
                }
                if(status.equals("2")){
                    intents = new Intent(context, PrescriptionActivity.class);
                    intents.putExtra("status", PrsCheckStatus.STATUS_WAIT.getCode());
                    intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (intents != null) {
                    context.startActivity(intents);
                }
            }if (tempId.equals("100")) {
                Intent intents1 = new Intent(context, AuthenticationInfoActivity.class);
                intents1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intents1);
            }

        } catch (JSONException error) {
            error.printStackTrace();
        }
        setNewsRead(newId, new TaskCallBack<com.jallebex.patient.common.model.ReturnData>() {
            @Override
            public void callback(com.jallebex.patient.common.model.ReturnData t) {
                if (t != null && t.getStatus().equals("ok")) {
                    Log.i("TAG", "成功了");
                }
            }
        });
    }

    public void resetNews() {

    }


    private void renderMedicines(List<Activities> list) {
        if (list != null) {
            activeList = list;

        }
    }

    /**
     * 将dp转化为像素
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    @Override
    public MainActivity.MainTab getLab() {
        return MainActivity.MainTab.HOME;
    }

    /**
     * 加载消息数量
     */
    public void loadLatestNewsData() {
        User user=GlobalEnvironment.getEnv().getUser_2();
        if(user != null) {
            PersonalService service = new PersonalService(getContext());
            service.fetchMyMsgCount(new TaskCallBack<String>() {
                @Override
                public void callback(String ret) {
                    if (ret != null) {
                       //解析条数
                        try {
                            JSONObject jsonObject=new JSONObject(ret);
                            Integer messageCount=(Integer)jsonObject.get("messageCount");
                            if(messageCount>0){
                                home_message_num.setVisibility(View.VISIBLE);
                                home_message_num.setText(String.valueOf(messageCount));
                            }else{
                                home_message_num.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        } else {
            home_message_num.setVisibility(View.GONE);
        }

    }
    public void asynLoadData() {
         timer=new Timer();
         task=new TimerTask(){
            @Override
            public void run() {
                User user= GlobalEnvironment.getEnv().getUser_2();
                loadLatestNewsData();
                if(user!=null){
                    timer.cancel();
                }
            }
        };
        timer.schedule(task,1000,1000);
    }

    /**
     * 加载城市
     */
    public void loadCity(){
        String city=Tools.getCity(getContext());
        if(city !=null){ home_position_text.setText(Tools.getCityName(city)); }
        User sysUser=GlobalEnvironment.getEnv().getUser_2();
        if( !(sysUser !=null && sysUser.getLocation() !=null) && cityName==null){
            Tools.localMine(getContext(),new TaskCallBack() {
                // Saved through the view's context: the fragment may be gone (rotation) by the time
                // the location comes.
                @Override
                public void callback(Object o) {
                    User user=GlobalEnvironment.getEnv().getUser_2();
                    if(o !=null && user !=null){
                        String city="";
                        if(user.getLocation() !=null){
                            city=user.getLocation();
                        }
                        String cityName=Tools.getCityName(city);
                       home_position_text.setText(cityName);
                        //更新数据
                        Tools.saveCity(home_position_text.getContext(), city);
                    }else if(o != null){
                        ReturnData returnData=(ReturnData)o;
                        try {
                            JSONObject jsonObject=new JSONObject(returnData.getData());
                            String cityName=jsonObject.get("city").toString();
                            String provinceName=jsonObject.get("province").toString();
                            String district= jsonObject.get("district").toString();
                            if(cityName !=null &&provinceName != null){

                                if(district !=null && cityName.equals(provinceName)){
                                    String city= Tools.getCityName(district);
                                   home_position_text.setText(city);
                                    Tools.saveCity(home_position_text.getContext(),district);
                                }else{
                                    String city= Tools.getCityName(cityName);
                                   home_position_text.setText(city);
                                    Tools.saveCity(home_position_text.getContext(),cityName);
                                }
                            }
                            initCity();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        //检查城市表
        if(DataCache.getCityList().size() == 0){
            //保存
            new PersonalService(getContext()).getCityStr(new TaskCallBack<String>() {
                @Override
                public void callback(String s) {
                    List<City> citys=gson.fromJson(s,new TypeToken<List<City>>(){}.getType());
                    DataCache.addAllCities(citys);
                    initCity();
                }
            });
        }else {initCity();}
    }
    public void initCity(){
        //检查是否正确
        User user=GlobalEnvironment.getEnv().getUser_2();
       if(user != null){
           for(City ct:DataCache.getCityList()){
               if(ct.getName().equals(user.getLocation())){
                   user.setCityCode(ct.getCode());
               }
           }
       }
    }
    /*
    * 生命周期activity OnResume() 加载界面
    * */
    @Override
    public void onResume() {
        super.onResume();
        onresumeLoadData();
        loadLatestNewsData();
        loadCity();
        loadExchang();

    }
    public void getviewResum(){
        loadHomeMedicines();
        loadBannersData();
        loadLatestNewsData();
        loadExchang();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(timer!=null){
            // Only leaving the app ends the process; a rotation just recreates the fragment.
            if(getActivity().isFinishing()){
                System.exit(0);
            }
            timer.cancel();
        }
    }
    public void onresumeLoadData(){
        GlobalEnvironment.getEnv().getUser_2();
    }

    private void setNewsRead(final String pushMessageId, final TaskCallBack<ReturnData> taskCallBack) {
        new AbstractTask<Void, Void, ReturnData>() {
            @Override
            protected ReturnData doInBackground(Void... arg0) {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    String data = new JSONObject().put("pushMessageId", pushMessageId).toString();
                    data = CryptUtils.encryptString(data, DataCommonService.KEY);
                    map.put("token", token);
                    map.put("action", "YM01");
                    map.put("method", "updatePushMessageReaded");
                    map.put("data", data);
                    String json_data = HttpUtils.sendPostRequest(
                            "https://api.medshop.example/mobile/dispatch.do", map);
                    if (!StringUtils.isEmpty(json_data)) {
                        Log.i("TAG",json_data);
                        return gson.fromJson(json_data, com.jallebex.patient.common.model.ReturnData.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(ReturnData result) {
                super.onPostExecute(result);
                if (taskCallBack != null) {
                    taskCallBack.callback(result);
                }
            }
        }.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(HomeFragment.class.getSimpleName(),"onActivityResultrequestCode"+requestCode+"\n resultCode="
                +resultCode);
        User user=GlobalEnvironment.getEnv().getUser_2();
        if(requestCode==1&&resultCode==Activity.RESULT_OK){
            cityName=data.getStringExtra("cityName");
            String  cityCode=data.getStringExtra("cityCode");
            if(!StringUtils.isEmpty(cityName)) {
                Tools.saveCity(getContext(), cityName);
                home_position_text.setText(cityName);
            }
        }
        super.onActivityResult(requestCode, resultCode,data);
    }
}
