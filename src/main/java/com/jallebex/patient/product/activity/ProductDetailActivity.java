/*
 * Shows one product's details for the SKU passed in the starting intent, and lets the user call
 * support, add the product to the cart, or follow and unfollow it. onCreate starts the cart-count
 * and product requests, then finds the views and binds the click handlers. getInit keeps the first
 * fetched product in mProduct, which the follow toggle and the cover loader read. Adding to the
 * cart plays a curved translate animation from the tapped button to the cart icon on an overlay
 * attached to the window's decor view, and it reloads the cart badge after the server confirms.
 */
package com.jallebex.patient.product.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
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
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.product.data.ProductDetaService;
import com.jallebex.patient.product.data.ProductService;
import com.jallebex.patient.product.model.ProductDetail;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.utils.ABTextUtil;
import com.jallebex.patient.utils.Tools;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductDetailActivity extends BaseActivity {

	private TextView title;
	private ImageView cover;
	private TextView desc;
	private TextView product_name; // 药品名称
	private TextView manufacturer_name; // 生产商名称
	private TextView product_detail_spec; // 药品规格
	private TextView product_detail_alias; // 药品别名
	private RelativeLayout shopping_view; // 购物车view
	private TextView shopping_total_num; // 购物车数量
	private TextView phone_call; // 拨打电话
	private TextView add_cart_controller; // 添加购物车控制器
	// 是否收藏
	private RelativeLayout concern; // 收藏布局容器
	private ImageView concern_imag; // 收藏图片
	private LinearLayout layout;

	private ImageView shopCart;
	private ImageView buyImg;
	private ViewGroup anim_mask_layout;// 动画层

	private ProductService productService;
	private ProductDetail mProduct;

	/**
	 * SKU from the "sku" intent extra, used to fetch the product and to add it to the cart;
	 * setCocern uses the loaded product's own SKU instead.
	 */
	String sku;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_layout);
		productService = new ProductService(this);
		// 根据SKU 号获取药品详情
		sku = getIntent().getExtras().getString("sku");
		Log.i("TAG", "SKU_" + sku);
		// Without a SKU the product is never fetched, so the page keeps its layout defaults; the
		// cart badge is still loaded in onResume.
		if (sku != null) {
			loadData();
			loadProduct();
		}
		initUI();
		bindEvent(); // 绑定事件
		updateUI();
		regrst(this);
	}

	/**
	 * 初始化控件
	 */
	public void initUI() {
		manufacturer_name = (TextView) findViewById(R.id.manufacturer_name);
		title = (TextView) findViewById(R.id.title);
		cover = (ImageView) findViewById(R.id.product_cover);
		phone_call = (TextView) findViewById(R.id.phone_call); // 拨打售后电话
		product_detail_spec = castFromContentView(R.id.product_detail_spec,
				TextView.class);
		product_name = castFromContentView(R.id.product_name, TextView.class);
		concern = castFromContentView(R.id.concern, RelativeLayout.class);
		concern_imag = castFromContentView(R.id.concern_img, ImageView.class);
		// Starts with the not-followed icon; getInit swaps it once the product's follow flag is
		// known.
		concern_imag.setImageResource(R.drawable.concern1);
		product_detail_alias = castFromContentView(R.id.product_detail_alias,
				TextView.class);
		add_cart_controller = (TextView) findViewById(R.id.add_cart_controller);
		layout = castFromContentView(R.id.layout, LinearLayout.class);
		desc = castFromContentView(R.id.product_detail_desc, TextView.class);
		shopping_view = castFromContentView(R.id.shopping_view,
				RelativeLayout.class);
		shopping_total_num = castFromContentView(R.id.shopping_total_num,
				TextView.class);
		shopCart = castFromContentView(R.id.shopping_img_cart, ImageView.class);
	}

	/**
	 * 绑定事件
	 */
	public void bindEvent() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ProductDetailActivity.this.finish();
			}
		});

		// Each LoginEvent handler here reports needLogin as true, and the action itself sits in
		// eventClick.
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

		/*-----判断有无用户信息-----*/
		User user = GlobalEnvironment.getEnv().getUser_2();
		// The cart icon is shown and clickable only if a user is present when bindEvent runs in
		// onCreate; onResume does not run this check again.
		if (user != null) {
			shopping_view.setVisibility(View.VISIBLE);
			shopping_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProductDetailActivity.this,
							ShoppingCartActivity.class);
					// Passes the incoming close_activity extra through to the cart page unchanged,
					// or null if it was absent.
					intent.putExtra("close_activity",
							getIntent().getStringExtra("close_activity"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}
		add_cart_controller.setOnClickListener(new LoginEvent() {
			@Override
			public boolean needLogin() {
				return true;
			}

			@Override
			public void eventClick(View v) {
				// The start point is the tapped button's position in window coordinates, the same
				// space setAnim uses to measure the cart icon.
				int[] start_location = new int[2];
				v.getLocationInWindow(start_location);
				buyImg = new ImageView(getContext());
				buyImg.setImageResource(R.drawable.animation);
				// The animation starts at once, before the server answers, so it plays even if the
				// add fails.
				setAnim(buyImg, start_location);
				// sku 已经前一个页面传过来
				CartService cartservice = new CartService(getBaseContext());
				// Only an "ok" status shows the toast and reloads the badge count; a null or other
				// reply is dropped without notice.
				cartservice.addToCart(sku, new TaskCallBack<ReturnData>() {
					@Override
					public void callback(ReturnData returnData) {
						if (returnData != null
								&& "ok".equals(returnData.getStatus())) {
							tips(getResources().getString(
									R.string.add_shop_cart));
							loadData();
						}
					}
				});
			}
		});
		/*-----点击收藏事件-----*/
		concern.setOnClickListener(new LoginEvent() {

			@Override
			public boolean needLogin() {
				return true;
			}

			@Override
			public void eventClick(View v) {
				// Before the product has loaded there is nothing to follow.
				if (mProduct != null) {
					setCocern(concern_imag, mProduct);
				}
			}
		});
	}

	/**
	 * 获取数据之后，从新分配数据
	 * 
	 * @param products
	 */
	public void getInit(List<ProductDetail> products) {
		// Only the first result is shown. The caller passes only a non-empty list.
		mProduct = products.get(0); // 取第一条数据

		// The content is treated as HTML through Html.fromHtml; null content shows the default
		// description resource instead.
		if (mProduct.getContent() != null) {
			String des = mProduct.getContent();
			desc.setText(Html.fromHtml(des));
		} else {
			desc.setText(getResources()
					.getString(R.string.product_default_desc));
		}
		title.setText(mProduct.getCommodityName()); // 药品名称

		product_name.setText(mProduct.getCommodityName()); // 药品名称

		// The cover is only downloaded when there is an image path; otherwise the layout's image
		// stays.
		if (mProduct.getImagePath() != null) {
			renderOrderPrescription(cover);
		}
		// Shown as spec, slash, unit; for example spec "0.5g*24" and unit "box" give
		// "0.5g*24/box".
		product_detail_spec.setText(mProduct.getSpec() + "/"
				+ mProduct.getUnit()); // 药品规格

		manufacturer_name.setText(mProduct.getManufacturer()); // 生产商
		product_detail_alias.setText(mProduct.getCommonName()); // 药品别名
		/*-----false 未收藏 true 收藏-----*/
		String isTrue = mProduct.getFollowFlag();
		/*-----设置图片-----*/
		if ("true".equals(isTrue)) {
			// Only the exact string "true" reaches this branch; null or any other flag falls
			// through to the not-followed icon.
			concern_imag.setImageResource(R.drawable.concern2);
		} else {
			concern_imag.setImageResource(R.drawable.concern1);
		}
	}

	/**
	 * 控制设置图片
	 * 
	 * @param imag
	 * @param item
	 */
	public void setCocern(final ImageView imag, final ProductDetail item) {
		// The current flag picks the request: "false" sends addCollection and "true" sends
		// deleteCollection. Only an "ok" reply flips both the icon and the item's flag, so the
		// next tap sends the opposite request; until that reply arrives, further taps repeat the
		// same request.
		String isTrue = item.getFollowFlag();
		// The local sku shadows the field, so the follow request uses the product's SKU rather
		// than the intent's.
		final String sku = item.getSku();
		// A null or empty flag, or any value other than "true" or "false", sends no request.
		if (isTrue != null && !isTrue.isEmpty()) {
			Log.i("TAG", isTrue);
			if ("false".equals(isTrue)) {
				productService.addCollection(sku,
						new TaskCallBack<ReturnData>() {
							@Override
							public void callback(ReturnData returnData) {
								if (returnData != null
										&& "ok".equals(returnData.getStatus())) {
									tips(getResources().getString(
											R.string.collect_success));
									imag.setImageResource(R.drawable.concern2);
									item.setFollowFlag("true");
								}
							}
						});
			}
			// Tested against the local isTrue, not the item, so a flag flipped by the first
			// callback cannot also trigger this branch in the same call.
			if ("true".equals(isTrue)) {
				productService.deleteCollection(sku,
						new TaskCallBack<ReturnData>() {
							@Override
							public void callback(ReturnData returnData) {
								if (returnData != null
										&& "ok".equals(returnData.getStatus())) {
									tips(getResources().getString(
											R.string.cancel_collect_success));
									imag.setImageResource(R.drawable.concern1);
									item.setFollowFlag("false");
								}
							}
						});
			}
		}
	}

	/**
	 * 获取购物车数量
	 */
	private void loadData() {
		// Without a user no request is made, and the badge keeps whatever state it had.
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			new CartService(this).getCartItemCount(new TaskCallBack<String>() {
				@Override
				public void callback(String result) {
					// A null result hides the badge by passing 0.
					if (result != null) {
						int totalCount = 0;
						String num = null;
						JSONArray array;
						try {
							array = new JSONArray(result);
							// Only the last element's quantity survives the loop; for example
							// [{quantity:"2"},{quantity:"5"}] shows 5, and an empty array leaves
							// num null, which gives 0.
							for (int i = 0; i < array.length(); i++) {
								num = array.getJSONObject(i).getString(
										"quantity");
							}
							totalCount = num == null ? 0 : Integer.parseInt(num);
							changeCarnum(totalCount);
						} catch (JSONException e) {
							// Malformed JSON is only logged, so the badge keeps its previous
							// state.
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
	 * 根据SKU 请求数据
	 */
	private void loadProduct() {
		// The indicator is hidden in the callback before the emptiness check, so it clears whether
		// or not a product came back.
		showLoading();
		ProductDetaService service = new ProductDetaService(this);

		service.fetchProducts(sku, new TaskCallBack<List<ProductDetail>>() {
			@Override
			public void callback(List<ProductDetail> productDetails) {
				hideLoading();
				// A failed request or an unknown SKU gives an empty list: the views keep their defaults.
				if (!productDetails.isEmpty()) {
					getInit(productDetails);
				}
			}
		});
	}

	/**
	 * 显示药品图片
	 * 
	 * @param view
	 */
	private void renderOrderPrescription(View view) {
		// Downloads the image at mProduct's path on ImageDownloader's thread pool. When a bitmap
		// arrives, it shows the bitmap, tags the cover with the path for the imageZoom click
		// handler, and resizes the cover's parent layout. A null bitmap leaves the cover
		// untouched.
		ImageDownloader downloader = new ImageDownloader(
				new TaskCallBack<Bitmap>() {
					@Override
					public void callback(Bitmap bitmap) {
						if (bitmap != null) {
							cover.setImageBitmap(bitmap);
							cover.setTag(mProduct.getImagePath());
							cover.setOnClickListener(imageZoom);
							LinearLayout cover_layout = (LinearLayout) cover
									.getParent();

							LinearLayout.LayoutParams cover_layoutParams = (LinearLayout.LayoutParams) cover_layout
									.getLayoutParams();
							// The parent's height becomes 25/72 of the cover's measured width; for
							// example 720 px wide gives 250 px, and a cover that has not been
							// measured yet gives 0.
							cover_layoutParams.height = (int) (25.0 / 72 * cover
									.getMeasuredWidth());
							cover_layout.setLayoutParams(cover_layoutParams);
						}
					}
				});
		downloader.setMaxShowingHeight(ABTextUtil.dip2px(
				getApplicationContext(), 98));
		downloader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR,
				mProduct.getImagePath());
	}

	/**
	 * 改变购物车数量
	 * 
	 * @param num
	 */
	public void changeCarnum(int num) {
		// Zero hides the badge instead of showing "0"; any other value, negatives included, is
		// shown as text.
		if (num != 0) {
			shopping_total_num.setVisibility(View.VISIBLE);
			shopping_total_num.setText(String.valueOf(num));
		} else {
			shopping_total_num.setVisibility(View.GONE);
		}
	}

	private void updateUI() {
	}

	/**
	 * Same as pressing back; the View parameter lets a layout bind it as an onClick handler.
	 */
	public void backHome(View view) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the cart count each time the page comes to the front, for example on return from
		// the cart screen.
		loadData();
		// StatService page tracking is paired: onResume here and onPause below.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// finishAppReceiver is not declared in this class, so it comes from BaseActivity.
		unregisterReceiver(finishAppReceiver);
	}

	/**
	 * 创建动画层
	 * 
	 * @return
	 */
	private ViewGroup createAnimLayout() {
		// A full-size transparent LinearLayout on the decor view lets the flying image cross the
		// whole window, and its origin matches the window coordinates used for start and end. Each
		// call adds a new layer.
		ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * Places the view by setting its left and top margins to location's x and y; for example [120,
	 * 900] puts it 120 px in and 900 px down from the overlay's corner.
	 */
	private View addViewToAnimLayout(final ViewGroup vg, final View view,
			int[] location) {
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	/**
	 * @Description: 动画效果设置
	 * @param v
	 * @param start_location
	 */
	private void setAnim(final View v, int[] start_location) {
		// Each tap builds a fresh overlay, and the image is added before addViewToAnimLayout sets
		// its margins.
		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);// 把动画小球添加到动画层
		final View view = addViewToAnimLayout(anim_mask_layout, v,
				start_location);
		int[] end_location = new int[2];// 存储动画结束位置的X、Y坐标
		shopCart.getLocationInWindow(end_location);// shopCart是那个购物车

		// 计算位移
		int endX = end_location[0] - start_location[0];// 动画位移的X坐标
		int endY = end_location[1] - start_location[1];// 动画位移的y坐标
		// X moves linearly while Y accelerates, so together the two trace a curve down to the
		// cart.
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX,
				0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0,
				endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		// AnimationSet(false) lets each child keep its own interpolator instead of sharing one.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		// A duration set on the set is applied to both children, so both finish together after 500
		// ms.
		set.setDuration(500);// 动画的执行时间
		view.startAnimation(set);
		// 动画监听事件
		set.setAnimationListener(new Animation.AnimationListener() {
			// 动画的开始
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// 动画的结束
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the image at the end keeps it from resting on top of the cart icon.
				v.setVisibility(View.GONE);
			}
		});

	}

}
