/*
 * Hosts the app's four bottom tabs. Each tab is a fragment that is also a MainLabController, kept
 * in the static cache keyed by MainTab. A tab click passes through the LoginEvent listener, whose
 * needLogin override marks which tabs require login, and then reaches showFragment. showFragment
 * creates, adds or re-shows the fragment, hides the previous one and restyles both bar items. At
 * start only the start_page image is visible; two seconds later HOME is shown and an update check
 * runs, and when HOME reports success the image gives way to the first-run guide or to the main
 * view.
 */
package com.jallebex.patient.home.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.LocationClient;
import com.baidu.mobstat.StatService;
import com.viewpagerindicator.CirclePageIndicator;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.cart.fragment.ShoppingCartFragment;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.home.fragments.HomeFragment;
import com.jallebex.patient.home.fragments.MainLabController;
import com.jallebex.patient.order.model.Order;
import com.jallebex.patient.personal.fragments.PersonalFragment;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.product.fragments.ProductFragment;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.utils.UpDataTools;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity implements TaskCallBack<View> {

	private RelativeLayout home, shopping, personal, product;

	private ImageView imageView;

	private SharedPreferences sp;

	private int flag = 0;

	private MessageReceiver mMessageReceiver; // 极光jpush接受消息广播

	/**
	 * MessageReceiver acts only on broadcasts carrying exactly this action string.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.jallebex.patient.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	/**
	 * Set true in onResume and false in onPause. Being static, it is one value shared by every
	 * instance.
	 */
	public static boolean isForeground = false;

	/**
	 * Each constant restyles its own bar item. active sets the blue icon and text colour
	 * rgb(0,121,201), and inactive sets the grey icon and rgb(149,149,149). auth returns true only
	 * for PRODUCT and SHOPPING, while HOME keeps the default false.
	 */
	public enum MainTab {
		HOME {

			@Override
			public void active(View view) {
				ImageView img = (ImageView) view.findViewById(R.id.home_icon);
				TextView text = (TextView) view.findViewById(R.id.home_text);
				img.setBackgroundResource(R.drawable.bottom_menu1_blue);
				text.setTextColor(android.graphics.Color.rgb(0, 121, 201));
			}

			@Override
			public void inactive(View view) {
				ImageView img = (ImageView) view.findViewById(R.id.home_icon);
				TextView text = (TextView) view.findViewById(R.id.home_text);
				img.setBackgroundResource(R.drawable.bottom_menu1_g);
				text.setTextColor(android.graphics.Color.rgb(149, 149, 149));
			}

		},
		PRODUCT {

			@Override
			public void active(View view) {
				ImageView img = (ImageView) view.findViewById(R.id.order_icon);
				TextView text = (TextView) view.findViewById(R.id.order_text);
				img.setBackgroundResource(R.drawable.bottom_menu2_blue);
				text.setTextColor(android.graphics.Color.rgb(0, 121, 201));
			}

			@Override
			public void inactive(View view) {
				ImageView img = (ImageView) view.findViewById(R.id.order_icon);
				TextView text = (TextView) view.findViewById(R.id.order_text);
				img.setBackgroundResource(R.drawable.bottom_menu2_g);
				text.setTextColor(android.graphics.Color.rgb(149, 149, 149));
			}

			@Override
			public boolean auth() {
				return true;
			}
		},
		SHOPPING {

			@Override
			public void active(View view) {
				ImageView img = (ImageView) view.findViewById(R.id.message_icon);
				TextView text = (TextView) view.findViewById(R.id.message_text);
				img.setBackgroundResource(R.drawable.bottom_menu3_blue);
				text.setTextColor(android.graphics.Color.rgb(0, 121, 201));
			}

			@Override
			public void inactive(View view) {
				ImageView img = (ImageView) view.findViewById(R.id.message_icon);
				TextView text = (TextView) view.findViewById(R.id.message_text);
				img.setBackgroundResource(R.drawable.bottom_menu3_g);
				text.setTextColor(android.graphics.Color.rgb(149, 149, 149));
			}

			@Override
			public boolean auth() {
				return true;
			}
		},
		PERSONAL {

			@Override
			public void active(View view) {
				ImageView img = (ImageView) view.findViewById(R.id.person_icon);
				TextView text = (TextView) view.findViewById(R.id.personal_text);
				img.setBackgroundResource(R.drawable.bottom_menu4_blue);
				text.setTextColor(android.graphics.Color.rgb(0, 121, 201));
			}

			@Override
			public void inactive(View view) {
				ImageView img = (ImageView) view.findViewById(R.id.person_icon);
				TextView text = (TextView) view.findViewById(R.id.personal_text);
				img.setBackgroundResource(R.drawable.bottom_menu4_g);
				text.setTextColor(android.graphics.Color.rgb(149, 149, 149));
			}

			@Override
			public boolean auth() {
				return false;
			}
		};

		/**
		 * These defaults do nothing, and all four constants override both of them.
		 */
		public void active(View view) {

		}

		public void inactive(View view) {

		}

		public boolean auth() {
			return false;
		}

	}

	private LocationClient mLocClient;
	/**
	 * When isUpdate is true and alert is non-null, the dialog is built and shown once the main
	 * view becomes visible, either from the guide's last page or directly. isUpdate is then
	 * cleared so the dialog appears only once.
	 */
	public boolean isUpdate = false;
	public String appKey = "";
	public AlertDialog.Builder alert=null;
	

	/**
	 * Static, so other code can reach the tabs. Cleared in onCreate: a recreated MainActivity
	 * builds its own fragments, which hold its bar views and report to it, not to the old one.
	 */
	public static Map<Object, MainLabController> cache = new HashMap<Object, MainLabController>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache.clear();

		setContentView(R.layout.home_main);
		sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		imageView = (ImageView) findViewById(R.id.start_page);
		initUI();
		// With no user in the global environment, login() on the tab listener is called right
		// away, before any tab has been clicked.
		needLogin();
		registerMessageReceiver();
	}

	private void startPage() {
		imageView.setVisibility(View.VISIBLE);
	}

	private void setDefaultFragment() {
		showFragment(MainTab.HOME);
	}

	private void needLogin() {
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user == null) {
			lab_click_listener.login();
		}
	}

	private ViewPager guid;

	private CirclePageIndicator indicator;

	private View main;

	/**
	 * Tags each bar item with its MainTab so the click listener can tell which tab was hit.
	 */
	private void initUI() {
		guid = (ViewPager) findViewById(R.id.home_guid);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		main = findViewById(R.id.main);
		home = castFromContentView(R.id.home, RelativeLayout.class);
		home.setTag(MainTab.HOME);
		product = castFromContentView(R.id.product, RelativeLayout.class);
		product.setTag(MainTab.PRODUCT);
		shopping = castFromContentView(R.id.message, RelativeLayout.class);
		shopping.setTag(MainTab.SHOPPING);
		personal = castFromContentView(R.id.personal, RelativeLayout.class);
		personal.setTag(MainTab.PERSONAL);
		home.setOnClickListener(lab_click_listener);
		product.setOnClickListener(lab_click_listener);
		shopping.setOnClickListener(lab_click_listener);
		personal.setOnClickListener(lab_click_listener);
		
		// Guide, indicator and main start hidden so that only the start image shows until HOME
		// reports its result.
		guid.setVisibility(View.GONE);
		indicator.setVisibility(View.GONE);
		main.setVisibility(View.GONE);

		txt_log = (TextView) findViewById(R.id.txt_log);
		Handler handler = new Handler();
		// The Handler is created on the main thread, so lunchhandler runs on the UI thread about
		// 2000 ms later.
		handler.postDelayed(new lunchhandler(), 2000);
	}
	
	private TextView txt_log;

	/**
	 * mlab is taken from the clicked view's tag in onPreClick, so needLogin and eventClick both
	 * see the tab of the current click. needLogin is true for SHOPPING, PERSONAL and an untagged
	 * view, while HOME and PRODUCT open without login.
	 */
	private LoginEvent lab_click_listener = new LoginEvent() {
		private MainTab mlab;

		@Override
		public void onPreClick(View v) {
			mlab = (MainTab) v.getTag();
		}

		@Override
		public boolean needLogin() {
			return (mlab == null)||((mlab != MainTab.HOME)&&(mlab != MainTab.PRODUCT));
		}

		@Override
		public void eventClick(View v) {
			if (v != mCurrentHolder) {
				showFragment(mlab);
			}
		}
	};

	private View mCurrentHolder;

	private MainTab mCurrentLab;

	/**
	 * Looks up the target in cache and creates it on first use, passing its bar view as the
	 * holder. A new fragment is added to content_fragment with commit(), and an already added one
	 * is shown with commitAllowingStateLoss and told to refresh. Afterwards the fragment is stored
	 * in cache, the previous bar item is set inactive and the new one active, and mCurrentLab is
	 * updated last.
	 */
	public void showFragment(MainTab tab) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		MainLabController to = cache.get(tab);
		MainLabController from = null;
		if (mCurrentLab != null) {
			from = cache.get(mCurrentLab);
		}

		if (to == null) {
			if (tab == MainTab.HOME) {
				to = new HomeFragment(this, home);
				// Only HOME gets the start callback, because its first load decides when the start
				// image is removed.
				weakStrat((HomeFragment) to);
			} else if (tab == MainTab.PRODUCT) {
				to = new ProductFragment(this, product);
			} else if (tab == MainTab.SHOPPING) {
				to = new ShoppingCartFragment(this, shopping);
			} else if (tab == MainTab.PERSONAL) {
				to = new PersonalFragment(this, personal);
			}
		}

		if (!to.isAdded()) {
			if (from != null) {
				ft.hide(from);
			}
			ft.add(R.id.content_fragment, to).commit();
		} else {
			ft.hide(from).show(to).commitAllowingStateLoss();
			// A re-shown tab reloads its data: PERSONAL its portrait and item count, HOME its
			// view, and SHOPPING and PRODUCT through load().
			if (tab == MainTab.PERSONAL
					&& (to != null)) {
				((PersonalFragment) to).loadPortraitImage();
				((PersonalFragment) to).getItemNum();
			}else if(tab == MainTab.HOME
					&& (to != null)){
				((HomeFragment) to).getviewResum();
			}else if(tab == MainTab.SHOPPING
					&& (to != null)){
				((ShoppingCartFragment) to).load();
			}else if(tab == MainTab.PRODUCT
					&& (to != null)){
				((ProductFragment) to).load();
			}
		}
		cache.put(tab, to);
		if (from != null) {
			mCurrentLab.inactive(from.getHolder());
		}
		// getHolder() returns the bar view given at creation, for example home for HOME, so active
		// restyles that item's icon and text.
		tab.active(to.getHolder());
		
		mCurrentLab = tab;
		
	}

	/**
	 * Registers the callback that HomeFragment fires with its load result, and false changes
	 * nothing. On true the start image is removed. A first run shows the guide pager with its
	 * indicator still hidden; otherwise the main view appears along with any pending update
	 * dialog.
	 */
	private void weakStrat(HomeFragment fragment) {
		fragment.setTaskCallBack(new TaskCallBack<Boolean>() {

			@Override
			public void callback(Boolean result) {
				if (result) {
					imageView.setVisibility(View.GONE);
					if (needShowGuid()) {
						guid.setVisibility(View.VISIBLE);
						indicator.setVisibility(View.GONE);
						main.setVisibility(View.GONE);

						GuidAdatper adapter = new GuidAdatper();
						guid.setAdapter(adapter);
						indicator.setViewPager(guid);
					} else {
						main.setVisibility(View.VISIBLE);
						if (isUpdate) {
							if (alert!=null) {
								alert.create().show();
							}
						}
						isUpdate = false;
					}
				}
			}
		});
	}

	@Override
	public void callback(View view) {
		// Clearing the PRODUCT entry makes the next showFragment(PRODUCT) build a fresh
		// ProductFragment. If PRODUCT is the tab shown, the old one is hidden and the fresh one
		// shown now, since showFragment can no longer find the old one to hide it.
		MainLabController old = cache.put(MainTab.PRODUCT, null);
		if (old != null && mCurrentLab == MainTab.PRODUCT) {
			getFragmentManager().beginTransaction().hide(old).commitAllowingStateLoss();
			showFragment(MainTab.PRODUCT);
		}
	}

	/**
	 * Stores a fresh ProductFragment under the given tab and shows it through showFragment, which
	 * adds it because it is not yet added. A null tab does nothing.
	 */
	public void reloadLab(MainTab lab, Order.State state) {
		if (lab != null) {
			ProductFragment of = new ProductFragment(this, product);
			cache.put(lab, of);
			this.showFragment(lab);
			getLastNews();

		}
	}

	public void getLastNews() {
		HomeFragment home = (HomeFragment) cache.get(MainTab.HOME);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		StatService.onResume(this);
		JPushInterface.onResume(this);

		// A pending order tip shows the alert. If HOME has been built, the method returns here,
		// skipping the car tip and the home refresh below.
		if (order_tips_need_load) {
			String message = getString(R.string.examine_sub_txt);
			this.alert(message);
			order_tips_need_load = false;
			HomeFragment h = (HomeFragment) cache.get(MainTab.HOME);
			if (h != null) {
				return;
			}
		}
		if (car_tips_need_load) {
			String message = getString(R.string.examine_sub_txt);
			this.alert(message);
			car_tips_need_load = false;
		}

		HomeFragment home = (HomeFragment) cache.get(MainTab.HOME);
		// With no user logged in and HOME already built, the home tab is brought back into view
		// and its news and view are reloaded.
		if (GlobalEnvironment.getEnv().getUser_2() == null
				&& home != null) {
			showFragment(MainTab.HOME);
			home.loadLatestNewsData();
			home.getviewResum();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		isForeground = false;
		JPushInterface.onPause(this);
	}

	private static final String FIRST_IN_KEY = "first_in";
	/**
	 * Defaults to true, so the guide shows on every launch until writeInFlag stores false from the
	 * last guide page.
	 */
	private boolean needShowGuid() {
		return getApplication().getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE)
				.getBoolean(FIRST_IN_KEY, true);
	}
	private void writeInFlag() {
		SharedPreferences.Editor editor = getApplication().getSharedPreferences(
				getPackageName(), Context.MODE_PRIVATE).edit();
		editor.putBoolean(FIRST_IN_KEY, false);
		// commit writes the flag synchronously and returns only after it is stored.
		editor.commit();
	}

	private class GuidAdatper extends PagerAdapter {

		/**
		 * Three guide pages, and only the last one shows the step_in button.
		 */
		private int[] res = {R.drawable.home_0,R.drawable.home_1,R.drawable.home_2};

		@Override
		public int getCount() {
			return res.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the inflated view itself, as instantiateItem returns it.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getInflater().inflate(R.layout.home_guid_layout, null);
			View in = view.findViewById(R.id.step_in);
			// On the last page, which is index 2 with three images, step_in closes the guide. It
			// reveals main, records that the guide was seen, and shows any pending update dialog.
			if (position == res.length - 1) {
				in.setVisibility(View.VISIBLE);
				in.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						guid.setVisibility(View.GONE);
						indicator.setVisibility(View.GONE);
						main.setVisibility(View.VISIBLE);
						writeInFlag();
						if (isUpdate) {
							if (alert!=null) {
								alert.create().show();
							}
						}
						isUpdate = false;
					}
				});
			}
			ImageView image = (ImageView) view.findViewById(R.id.guid_image);
			image.setBackgroundResource(res[position]);
			container.addView(view);
			return view;
		}

	}

	/**
	 * Runs once on the UI thread, about two seconds after initUI.
	 */
	public class lunchhandler implements Runnable {

		public void run() {
			setDefaultFragment();
			updateApk();
		}
	}
	
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The high priority places this receiver ahead of lower-priority receivers for ordered
		// broadcasts of the action.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only MESSAGE_RECEIVED_ACTION is handled, with the text read from the KEY_MESSAGE and
			// KEY_EXTRAS extras.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");
				loadNotifycation();
				
			}
		}
	}
	
	private void loadNotifycation() {
		HomeFragment home = (HomeFragment) cache
				.get(MainTab.HOME);
	}
	
	// for receiver
	@Override
	protected void onDestroy() {
		// Pairs with registerMessageReceiver in onCreate, so the receiver is removed before the
		// activity is torn down.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	private void updateApk() {
		UpDataTools udt = new UpDataTools();
		udt.UpDataToolsType(this, 1);
	}
	
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super and is always handled by exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		// A first press, or any press more than 2000 ms after the last one, shows a toast and
		// records the time. A second press within 2000 ms, for example at 1500 ms, finishes the
		// activity and ends the process.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(), getString(R.string.click_logout),
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}
}
