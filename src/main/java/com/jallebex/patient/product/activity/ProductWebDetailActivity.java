/*
 * Shows one product's web page in a WebView, loading the link_url, title and sku extras from the
 * launching intent. The page's navigations to the yiyao.app host are turned into native dialogs,
 * and any other URL is loaded in the same WebView. The native bar around the page queries whether
 * the sku can be sold to reveal a layout, badges the cart icon with an item count, and adds the
 * sku to the cart with a ball that flies to the cart icon. onCreate must build the views before
 * binding listeners, loading the count or querying sellability, since those callbacks write into
 * the views.
 */
package com.jallebex.patient.product.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.cart.activity.ShoppingCartActivity;
import com.jallebex.patient.cart.data.CartService;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.activity.LoginActivity;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.product.data.ProductDetaService;
import com.jallebex.patient.product.data.ProductService;
import com.jallebex.patient.product.model.ProductDetail;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.utils.Tools;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductWebDetailActivity extends BaseActivity {

	private ImageView cover;
	private TextView title;
	private TextView desc;
	private TextView manufacturer_name;
	private TextView product_name, product_detail_spec, product_detail_alias;
	private WebView web_des;
	private TextView add_cart_controller;
	private RelativeLayout shopping_view;
	private RelativeLayout back, concern;
	private TextView phone_call;
	private ImageView concern_imag;
	private ProductDetail mProduct;
	private ProductService productService;
	/**
	 * Null or empty leaves the WebView blank, because getDes only loads a non-empty URL.
	 */
	String detail_url;// 传回来的链接地址
	String titles;
	String sku;
	private ImageView buyImg;
	/**
	 * Overlay created for the most recent add-to-cart animation; setAnim replaces it on every
	 * click.
	 */
	private ViewGroup anim_mask_layout;
	private int flag = 0;
	// 购物车的按钮
	private ImageView shopCart;
	private LinearLayout linearLayout;
	private TextView shopping_total_num;// 购物车商品的数量显示
	private LinearLayout layout;
	/**
	 * Kept so onResume can attach the same client again after onPause detached it.
	 */
	private WebViewClient webViewClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_web_layout);
		productService = new ProductService(this);
		Intent intent = getIntent();
		detail_url = intent.getStringExtra("link_url");
		titles = intent.getStringExtra("title");
		sku = intent.getExtras().getString("sku");
		Log.i("TAG", "URL_"+detail_url);
		initUI();
		bindEvent();
		// The count and sell queries come after initUI, because their callbacks write into
		// shopping_total_num and layout.
		regrst(this);
		loadData();
		getSell(sku);
	}

	/**
	 * 初始化UI，绑定数据
	 */
	public void initUI() {
		manufacturer_name = (TextView) findViewById(R.id.manufacturer_name);
		title = (TextView) findViewById(R.id.title);
		phone_call = (TextView) findViewById(R.id.phone_call);
		add_cart_controller = (TextView) findViewById(R.id.add_cart_controller);
		back = (RelativeLayout) findViewById(R.id.back);
		layout = castFromContentView(R.id.layout, LinearLayout.class);
		linearLayout = castFromContentView(R.id.linearLayout,
				LinearLayout.class);
		web_des = castFromContentView(R.id.product_web_detail_desc,
				WebView.class);
		shopping_view = castFromContentView(R.id.shopping_view,
				RelativeLayout.class);
		shopping_total_num = castFromContentView(R.id.shopping_total_num,
				TextView.class);
		shopCart = castFromContentView(R.id.shopping_img_cart,
				ImageView.class);

		// 更新UI
		title.setText(titles);
		// Needs web_des to be found first, which the lines above do.
		getDes();
	}
	
    public void getDes(){
    	
    	web_des.getSettings().setJavaScriptEnabled(true);
    	web_des.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存,仅从网络获取数据
    	if(detail_url !=null && !detail_url.isEmpty()){
    		web_des.loadUrl(detail_url);
    	}
    	
    	//注册
    	web_des.setWebViewClient(webViewClient = new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			/**
			 * 取消，确定，处理(关注，取消关注)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					String url) {
				super.shouldOverrideUrlLoading(view, url);
		        String pattern = "/";  
		        Pattern pat = Pattern.compile(pattern);  
		        String[] rs = pat.split(url);  
				if(!url.isEmpty() && url.length()>1 && rs.length>2 && rs[2].equals("yiyao.app")){
					// Timers are paused for every yiyao.app URL. They resume in the follow and unfollow
					// dialogs' OK handlers, or right away for the login dialog and any other state.
					view.pauseTimers();
					// The path segment after the host, query mark included, picks the dialog; an
					// unmatched state only pauses and resumes timers.
					String state = rs.length>3 ? rs[3] : "";
					if(state.equals("?userFollowCommodity")){//关注
						view.stopLoading();
						AlertDialog.Builder builder = new AlertDialog.Builder(ProductWebDetailActivity.this);
					    builder.setMessage(R.string.set_concern);
					    builder.setPositiveButton(getString(R.string.btn_sure), new android.content.DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								view.resumeTimers();
							}
						});
					    builder.create().show();
					    // Unlike the final return true, this returns false, so the WebView carries
					    // on with the URL itself after stopLoading.
					    return false;
					}
					if(state.equals("?userCancelFollowCommodity")){//取消关注
						view.stopLoading();
						AlertDialog.Builder builder = new AlertDialog.Builder(ProductWebDetailActivity.this);
					    builder.setMessage(R.string.cancel_concern);
					    builder.setPositiveButton(getString(R.string.btn_sure), new android.content.DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								view.resumeTimers();
							}
						});
					    builder.create().show();
					    return false;
					}
					// This branch has no return, so after showing the dialog it falls through to
					// resumeTimers and returns true.
					if(state.equals("?401")){//401 未登录
						view.stopLoading();
						AlertDialog.Builder builder = new AlertDialog.Builder(ProductWebDetailActivity.this);
					    builder.setTitle(R.string.no_login);
					    builder.setNegativeButton(getString(R.string.btn_cancel), new android.content.DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					    builder.setPositiveButton(getString(R.string.btn_sure), new android.content.DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ProductWebDetailActivity.this,LoginActivity.class);
								startActivity(intent);
								// Finishing means the user comes back to a fresh copy of this page
								// only if the login flow starts it again.
								finish();
							}
						});
					    builder.create().show();
					}
					view.resumeTimers();
					
				}else{
					// Loading here and returning true keeps every non-yiyao.app link inside this
					// WebView, not an outside browser.
					view.loadUrl(url);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
    }
    
    /**
     * 查询商品是否可售，可售时显示 layout
     * @param sku
     */
    public void getSell(String sku){
    	ProductDetaService productDetaService = new ProductDetaService(this);
    	productDetaService.fetchProductsCanSell(sku, new TaskCallBack<ReturnData>() {
			
			@Override
			public void callback(ReturnData t) {
				// Only an ok result with isSearch equal to "1" shows the layout; any other value,
				// a missing key or bad JSON leaves its visibility unchanged, and the exception is
				// swallowed.
				if(t != null && t.isOk()){
					try {
						JSONObject jo = new JSONObject(t.getData());
					    String isSearch = jo.getString("isSearch");
					    if(isSearch != null && isSearch.equals("1")){
					    	layout.setVisibility(View.VISIBLE);
					    }
					} catch (Exception e) {

					}
				}
			}
		});
    }

	/**
	 * Each action except back returns true from needLogin.
	 */
	public void bindEvent() {

		/**
		 * 返回键
		 */
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProductWebDetailActivity.this.finish();
			}
		});

		/**
		 * 致电：绑定事件的调用，需要登录
		 */
		phone_call.setOnClickListener(new LoginEvent() {
			@Override
			public boolean needLogin() {
				return true;
			}

			@Override
			public void eventClick(View v) {
				Tools.showPhoneInfo(getContext());
			}
		});

		/**
		 * 购物车：绑定事件的调用，需要登录
		 */
		shopping_view.setOnClickListener(new LoginEvent() {

			@Override
			public boolean needLogin() {
				return true;
			}

			@Override
			public void eventClick(View v) {
					Intent intent = new Intent(ProductWebDetailActivity.this, ShoppingCartActivity.class);
					// Passes the launching intent's close_activity extra on unchanged; null if
					// this page was opened without it.
					intent.putExtra("close_activity", getIntent().getStringExtra("close_activity"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					// This page closes once the cart opens.
					finish();
			}
		});

		/**
		 * 加入购物：绑定事件的调用，需要登录
		 */
		add_cart_controller.setOnClickListener(new LoginEvent() {

			@Override
			public boolean needLogin() {
				return true;
			}

			@Override
			public void eventClick(View v) {
				int[] start_location = new int[2];
				// The window position is read before the ball is built, because setAnim uses it as
				// the starting point.
				v.getLocationInWindow(start_location);
				buyImg = new ImageView(getContext());
				buyImg.setImageResource(R.drawable.animation);
				setAnim(buyImg, start_location);
				CartService cartService1 = new CartService(getBaseContext());
				cartService1.addToCart(sku, new TaskCallBack<ReturnData>() {

					@Override
					public void callback(ReturnData returnData) {
						if (returnData != null
								&& "ok".equals(returnData.getStatus())) {
							tips(getResources().getString(
									R.string.add_shop_cart_success));
							// Asks the server for the count again rather than adding one locally.
							loadData();
						}
					}
				});
			}
		});
	}

	/**
	 * 重新加载数据，用于商品总数的更新
	 */
	private void loadData() {
		User user = GlobalEnvironment.getEnv().getUser_2();
		// With no user the badge keeps whatever it showed before.
		if (user != null) {
			CartService cartService = new CartService(this);
			cartService.getCartItemCount(new TaskCallBack<String>() {
				@Override
				public void callback(String result) {
					int totalCount = 0;
					String quantity = null;
					if (result != null) {
						try {
							JSONArray array = new JSONArray(result);
							for (int i = 0; i < array.length(); i++) {
								JSONObject arrObj = array.getJSONObject(i);
								// Each pass overwrites quantity, so the badge shows the last
								// element's value, not a sum: [{"quantity":"2"},{"quantity":"5"}]
								// gives 5, and an empty array leaves quantity null and gives 0.
								quantity = arrObj.getString("quantity");
							}
							totalCount = quantity == null ? 0 : Integer.parseInt(quantity);
							changeCarnum(totalCount);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						changeCarnum(0);
					}
				}
			});
		}
	}
	
	/**
	 * 购物车 商品总数(更新图标)
	 * @param number 商品总数
	 */
	public void changeCarnum(int number) {
		// Zero hides the badge instead of showing "0"; any non-zero value, negatives included, is
		// shown as text.
		if (number != 0) {
			shopping_total_num.setVisibility(View.VISIBLE);
			shopping_total_num.setText(String.valueOf(number));
		} else {
			shopping_total_num.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attaches the client again after onPause removed it, then refreshes the count so changes
		// made in the cart screen show here.
		web_des.setWebViewClient(webViewClient);
		loadData();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume sets the client again, so while paused no yiyao.app URL is turned into a dialog.
		web_des.setWebViewClient(null);
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (web_des != null) {
			// Releases the WebView's resources; the page cannot be used after this.
			web_des.destroy();
		}
		// finishAppReceiver comes from BaseActivity; this unregisters it when the page is
		// destroyed.
		this.unregisterReceiver(this.finishAppReceiver);
		web_des.setWebViewClient(null);
	}

	/**此处为创建一个全屏覆盖层布局，设置其id为Integer.MAX_VALUE，
	 * 是为了将其和应用中的其他 id 区分开，
	 * 防止两个View的id一样的情况
	 * @return
	 */
	private ViewGroup createAnimLayout() {
		// The decor view is the window's root, so the overlay covers the whole window, status area
		// included.
		ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		// A new overlay is added to the decor view on each call, so each add-to-cart click adds
		// one more transparent layer.
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * 设置View在全屏覆盖层布局中的起始位置
	 * @param vg
	 * @param view 子View
	 * @param location view 的起始坐标
	 * @return
	 */
	private View addViewToAnimLayout(ViewGroup vg, View view, int[] location) {
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The overlay starts at the window origin, so margins equal to getLocationInWindow
		// coordinates place the ball exactly over the pressed button.
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}
	
	/**
	 * 删除某个文件夹下修改时间早于指定时间的所有文件夹或文件
	 * @param file 要清理的文件夹
	 * @param minLastModifiedDate 最早保留的修改时间
	 * @return 被删除文件总数
	 */
	public int clearCacheFolder(File file, long minLastModifiedDate) {
		int deletedFiles = 0;
		if (file != null && file.isDirectory()) {
			try {
				for (File child:file.listFiles()) {
					if (child.isDirectory()) {
						// Children are emptied first, so the age check below can then remove the
						// directory itself; File.delete only removes a directory that is empty.
						deletedFiles += clearCacheFolder(child, minLastModifiedDate);
					}
					if (child.lastModified() < minLastModifiedDate) {
						// A failed delete is not counted and does not stop the walk.
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				// Any exception during the walk is printed and the count reached so far is
				// returned.
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}
	/**
	 * 加入购物车的动画
	 * 此处为动画的实现：首先添加到动画层，计算好起始位置，
	 * 使用AnimationSet和View动画来完成
	 */
	
	private void setAnim(final View v, int[] start_location) {
		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		// The ball must be a child of the overlay before its LayoutParams are set as LinearLayout
		// ones.
		anim_mask_layout.addView(v);// 把动画小球添加到动画层
		final View view = addViewToAnimLayout(anim_mask_layout, v,
				start_location);
		int[] end_location = new int[2];// 存储动画结束位置的X与Y坐标
		shopCart.getLocationInWindow(end_location);// shopCart是动画结束位置的购物车图标

		// Offsets are relative to the ball's start: a button at (100, 1800) and a cart at (40,
		// 1820) give endX = -60 and endY = 20.
		int endX =  0 + end_location[0] - start_location[0];// 动画位移的X坐标
		int endY =  end_location[1] - start_location[1];// 动画位移的y坐标
		TranslateAnimation translateAnimationX = new TranslateAnimation(0,
				endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0,
				0, endY);
		// X moves at a steady rate while Y speeds up, so the ball follows a curve instead of a
		// straight line.
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		// false lets each child keep its own interpolator instead of one shared one.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		// 使用AnimationSet实现X与Y方向的平移
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		// Set on the AnimationSet, the 500 ms applies to both translations so they end together.
		set.setDuration(500);// 动画的执行时间
		view.startAnimation(set);
		// 动画监听事件
		set.setAnimationListener(new Animation.AnimationListener() {
			// 动画的开始，移动开始的时候，让小球可见
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			// 动画的结束，移动结束的时候，让小球不可见
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the ball at the end removes it from view, though its overlay stays on the
				// decor view.
				v.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

		});
	}
}
