/*
 * Drives the app's launch and home screen with Robolectric and checks what the user sees. It
 * covers the start image and guide, the bottom tabs, leaving on back, banners, the service phone,
 * ordering by prescription photo, pharmacies, the current city, messages, charity, health articles
 * and network state. Each test seeds records through state(), starts MainActivity through
 * startMain or startMainAgain, and then clicks views and idles the main looper. Screens started by
 * a click are read back with assertStarted or nextStarted and opened with open. The static
 * mainController lets tests pause, resume or recreate the activity that was started last.
 */
package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.viewpagerindicator.CirclePageIndicator;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.box.activity.MyMedicineBoxActivity;
import com.jallebex.patient.doctor.activity.MyDoctorActivity;
import com.jallebex.patient.home.activity.BuyPhotoActivity;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.home.activity.HealthActivity;
import com.jallebex.patient.home.activity.HealthInfoActivity;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.home.activity.NewsListActivity;
import com.jallebex.patient.home.activity.PharmacyActivity;
import com.jallebex.patient.home.activity.PharmacyListActivity;
import com.jallebex.patient.home.fragments.MainLabController;
import com.jallebex.patient.home.model.Health;
import com.jallebex.patient.order.activity.OrderCheckingActivity;
import com.jallebex.patient.order.activity.OrderListActivity;
import com.jallebex.patient.personal.activity.LoginActivity;
import com.jallebex.patient.personal.activity.PositionActivity;
import com.jallebex.patient.personal.model.City;
import com.jallebex.patient.prescription.activity.PrescriptionActivity;
import com.jallebex.patient.ui.WheelView;
import com.jallebex.patient.utils.DataCache;
import com.jallebex.patient.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


/**
 * 启动与首页的工作：启动图、引导页、底部页签、双击退出、轮播图、客服电话、拍照购药、药店、
 * 当前城市、消息、公益、健康、药箱与医生、网络状态。MainActivity 不结束（两次返回会结束 JVM）。
 */
public class HomeJobsTest extends AppTestBase {

	/**
	 * Set by every startMain call, so it always refers to the latest MainActivity; tests use it to
	 * pause, resume or recreate that screen.
	 */
	private static ActivityController<MainActivity> mainController;

	/** 启动 MainActivity，越过 2 秒启动图，等首页轮播图加载完、启动图让位。 */
	private static MainActivity startMain() {
		// setup() takes the activity through create, start and resume before any time has passed
		// on the looper.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		// Advances the main looper clock by 2100 ms, just past the two-second start image, so its
		// delayed hide can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		waitFor(() -> main.findViewById(R.id.start_page).getVisibility() == View.GONE);
		return main;
	}

	/** 不是第一次启动（不出引导页）；启动时要求登录的界面不算。 */
	private static MainActivity startMainAgain() {
		// commit() writes synchronously, so the flag is stored before MainActivity reads it during
		// launch and no guide page is shown.
		context().getSharedPreferences(context().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("first_in", false).commit();
		MainActivity main = startMain();
		// Drains every activity queued during launch, such as the login screen, so later
		// assertStarted and nextStarted calls see only what the test itself triggers.
		while (nextStarted() != null) {
		}
		return main;
	}

	/** 等后台结果回来后启动的界面。 */
	private static Intent waitForStarted(Class<?> activity) {
		// Network answers arrive asynchronously, so this polls until some activity has been queued
		// and only then checks that it is the expected class.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return assertStarted(activity);
	}

	private static void click(Activity screen, int id) {
		// performClick returns true only when a click listener ran, so a view with no listener
		// fails here instead of silently doing nothing; idle then runs the work the click posted.
		assertTrue(screen.findViewById(id).performClick());
		idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---------------------------------------------------------------- start, tabs, back

	@Test
	public void firstStartShowsGuideThenTabsLaterStartsShowTabsAndBothAskForLogin() {
		assertNotNull(GlobalEnvironment.getEnv());
		// A versionCode of 2 in the version record makes the app's update check find a newer
		// release, which the update dialog below relies on.
		state().singleton("version").addProperty("versionCode", 2); // 替身上有新版本
		state().singleton("version").addProperty("url", "http://api.pharmacy.example/patient-2.apk");
		MainActivity main = startMain();
		assertStarted(LoginActivity.class);
		ViewPager guide = (ViewPager) main.findViewById(R.id.home_guid);
		assertEquals(View.VISIBLE, guide.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main).getVisibility());

		// Moving to the third guide page comes before the check that exactly one page child has a
		// visible step_in button, and that button is the one clicked.
		guide.setCurrentItem(2);
		// The update dialog is checked only after stepping in, so the test waits for the version
		// answer first.
		waitFor(() -> main.isUpdate); // 用户翻看引导页时版本检查已回来
		View stepIn = null;
		for (int i = 0; i < guide.getChildCount(); i++) {
			View in = guide.getChildAt(i).findViewById(R.id.step_in);
			if (in.getVisibility() == View.VISIBLE) {
				assertNull("only the last page steps in", stepIn);
				stepIn = in;
			}
		}
		assertTrue(stepIn.performClick());
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
		// Stepping in must store first_in as false; the default of true makes a missing key fail
		// this check.
		assertFalse(context().getSharedPreferences(context().getPackageName(), Context.MODE_PRIVATE).getBoolean("first_in", true));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		// The expected title is the update string followed by " 1.0".
		assertEquals(str(R.string.update_new_version) + " 1.0", shadowOf(update).getTitle().toString());

		// The tab-fragment cache is static and outlives the activity, so it is emptied before the
		// second launch to keep the first activity's fragments out of it.
		MainActivity.cache.clear();
		MainActivity later = startMain();
		// The user is still not logged in, so the second launch also asks for login.
		assertStarted(LoginActivity.class);
		assertEquals(View.GONE, later.findViewById(R.id.home_guid).getVisibility());
		assertEquals(View.VISIBLE, later.findViewById(R.id.main).getVisibility());
	}

	@Test
	public void cartAndMeAskForLoginHomeAndProductsDoNot() {
		// 设备上 MainActivity 所在的任务（PersonalFragment.onResume 读它）
		setRunningTask(MainActivity.class);
		// The running task must be set before launch, because the personal tab reads it when it
		// resumes.
		MainActivity main = startMainAgain();
		click(main, R.id.product);
		// The product tab opens without login; the next two clicks queue the login screen and
		// leave the product tab shown.
		assertShown(MainActivity.MainTab.PRODUCT);
		click(main, R.id.message);
		assertStarted(LoginActivity.class);
		click(main, R.id.personal);
		assertStarted(LoginActivity.class);
		assertShown(MainActivity.MainTab.PRODUCT);

		// After login, the same two tabs switch directly, and the final assertNull checks that no
		// login screen was queued by them.
		loginReadyUser();
		click(main, R.id.message);
		assertShown(MainActivity.MainTab.SHOPPING);
		click(main, R.id.personal);
		assertShown(MainActivity.MainTab.PERSONAL);
		click(main, R.id.home);
		assertShown(MainActivity.MainTab.HOME);
		assertNull(nextStarted());
	}

	private static void assertShown(MainActivity.MainTab tab) {
		for (MainActivity.MainTab t : MainActivity.MainTab.values()) {
			Fragment f = MainActivity.cache.get(t);
			// The chosen tab must be added and visible; every other tab must either never have
			// been created or be hidden.
			assertTrue(t + (t == tab ? " shown" : " hidden"), t == tab ? f != null && f.isAdded() && !f.isHidden() : f == null || f.isHidden());
		}
	}

	@Test
	public void backOnceTellsToPressAgainTwiceLeaves() {
		MainActivity main = startMainAgain();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed (true), shows the press-again toast and does not finish
		// the activity.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(str(R.string.click_logout), toast());
		assertFalse(main.isFinishing());

		// 两秒内再按：finish 后 System.exit，这里拦下 exit
		catchExit();
		try {
			// No looper time passes between the presses, so this second press falls inside the
			// two-second window and reaches System.exit.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("second back within two seconds did not leave");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			// The manager is removed in finally so that later tests and the test runner can exit
			// normally.
			System.setSecurityManager(null);
		}
		// finish() must have been called before the exit was attempted.
		assertTrue(main.isFinishing());
	}

	/** System.exit 改为抛出 SecurityException（用完 System.setSecurityManager(null)）。 */
	private static void catchExit() {
		// The empty checkPermission lets every other permission check pass, including the later
		// setSecurityManager(null); only checkExit throws, with its status in the message.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	@Test
	public void recreatedMainHidesItsOwnStartImageAndStylesItsOwnBarWithoutEndingTheApp() {
		startMainAgain();
		// An exit attempted during recreation is turned into a SecurityException that fails the
		// test, instead of ending the JVM.
		catchExit();
		try {
			mainController.recreate(); // 例如旋转屏幕
		} finally {
			System.setSecurityManager(null);
		}
		MainActivity main = mainController.get();
		// The recreated activity shows its own start image, so the same 2100 ms wait and
		// visibility poll as in startMain apply to it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		waitFor(() -> main.findViewById(R.id.start_page).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
		// The cached home controller must point at the new activity and at that activity's home
		// view, not at the destroyed one.
		MainLabController home = MainActivity.cache.get(MainActivity.MainTab.HOME);
		assertSame(main, home.getActivity());
		assertSame(main.findViewById(R.id.home), home.getHolder());
	}

	@Test
	public void productTabRenewedWhileShownLeavesNoOldOneUnderTheOtherTabs() {
		MainActivity main = startMainAgain();
		click(main, R.id.product);
		Fragment old = MainActivity.cache.get(MainActivity.MainTab.PRODUCT);
		// callback(null) renews the product tab while it is shown; the old fragment is kept so the
		// test can check that it is not left visible under the home tab.
		main.callback(null);
		idle();
		click(main, R.id.home);
		assertShown(MainActivity.MainTab.HOME);
		assertTrue(!old.isAdded() || old.isHidden());
		// The expected colour is the unselected text colour of the order tab after switching to
		// home.
		assertEquals(android.graphics.Color.rgb(149, 149, 149), ((TextView) main.findViewById(R.id.order_text)).getCurrentTextColor());
	}

	// ---------------------------------------------------------------- banners, service phone

	@Test
	public void bannersShowInThePagerAndOpenTheirPage() {
		MainActivity main = startMainAgain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.home_banner);
		// The three seeded banners give three pager pages.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(android.graphics.Color.rgb(0, 121, 201), ((CirclePageIndicator) main.findViewById(R.id.home_indicator)).getFillColor());

		assertTrue(pager.getChildAt(0).performClick());
		Intent first = assertStarted(CharityEventActivity.class);
		assertEquals("春季健康节", first.getStringExtra("title"));
		assertEquals("https://api.medshop.example/appActivity/getBannerDetailById.do?id=1", first.getStringExtra("link_url"));
		// Moving to the last page and idling lays that page out before its child is clicked.
		pager.setCurrentItem(2);
		idle();
		assertTrue(pager.getChildAt(2).performClick());
		assertEquals("http://wx.pharmacy.example/cishan/charity_1.html", assertStarted(CharityEventActivity.class).getStringExtra("link_url"));

		// Opening the started intent checks that the event screen shows the banner title and loads
		// the same link in its WebView.
		CharityEventActivity page = open(CharityEventActivity.class, first).get();
		assertEquals("春季健康节", text(page, R.id.title));
		assertEquals(first.getStringExtra("link_url"), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void noBannersSaysSoAndStillLeavesTheStartImage() {
		// Indexes are removed from last to first so each remaining index stays valid; removing 0
		// first would shift the later items down.
		state().list("banners").remove(2);
		state().list("banners").remove(1);
		state().list("banners").remove(0);
		MainActivity main = startMainAgain();
		// With no banners, a result-null toast is expected and the main view must still replace
		// the start image.
		assertEquals(str(R.string.result_null), toast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
	}

	@Test
	public void servicePhoneDialsOrSaysThereIsNoTelephony() {
		MainActivity main = startMainAgain();
		// With no telephony feature, the click only toasts and starts nothing.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		click(main, R.id.home_buy_phone);
		assertEquals(str(R.string.not_phone_service), toast());
		assertNull(nextStarted());

		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		click(main, R.id.home_buy_phone);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.phone_number), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog starts ACTION_DIAL with a tel: URI built from the same number
		// string that the dialog shows.
		clickPositive(dialog);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + str(R.string.phone_number), dial.getDataString());
	}

	// ---------------------------------------------------------------- order by prescription photo

	@Test
	public void photoOrderUploadsThePhotosWithTheChosenCityAndWaitsForReview() throws Exception {
		// External storage is reported as mounted before the photo screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loginReadyUser();
		MainActivity main = startMainAgain();
		// The city wheels are filled from the cached city list, so the list must arrive before the
		// picker is opened.
		waitFor(() -> !DataCache.getCityList().isEmpty()); // 首页从替身取得的城市表
		click(main, R.id.home_buy_photo);
		BuyPhotoActivity buy = open(BuyPhotoActivity.class, assertStarted(BuyPhotoActivity.class)).get();

		addPhoto(buy, true);
		addPhoto(buy, false);
		addPhoto(buy, true);
		// After three photos the rl_prescription_photos frame is still shown; after the fourth it
		// hides.
		assertEquals(View.VISIBLE, buy.findViewById(R.id.rl_prescription_photos).getVisibility());
		addPhoto(buy, false);
		assertEquals(View.GONE, buy.findViewById(R.id.rl_prescription_photos).getVisibility());
		// Deleting the second photo shows that frame again and leaves slots one to three shown and
		// slot four hidden.
		click(buy, R.id.tv_delete2);
		assertEquals(View.VISIBLE, buy.findViewById(R.id.rl_prescription_photos).getVisibility());
		assertEquals(View.VISIBLE, buy.findViewById(R.id.rl_prescription_photos3).getVisibility());
		assertEquals(View.GONE, buy.findViewById(R.id.rl_prescription_photos4).getVisibility());

		click(buy, R.id.select_city);
		AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
		turnWheel((WheelView) wheels.findViewById(R.id.province), "江苏省");
		turnWheel((WheelView) wheels.findViewById(R.id.city), "苏州市");
		clickPositive(wheels);
		assertEquals("江苏省", text(buy, R.id.buy_order_province));
		assertEquals("苏州市", text(buy, R.id.buy_order_city));

		// The new prescription is appended to the list, so its index equals the size before
		// posting.
		int before = state().list("prescriptions").size();
		click(buy, R.id.prescrption_post_controller);
		waitForStarted(OrderCheckingActivity.class);
		// A successful post opens the review-waiting screen and finishes the photo screen.
		assertTrue(buy.isFinishing());
		for (int id : new int[] {R.id.img_prescription_photos1, R.id.img_prescription_photos2, R.id.img_prescription_photos3}) {
			// The photos still shown on the finished screen must keep bitmaps that are not
			// recycled.
			assertFalse("shown photo recycled", ((BitmapDrawable) ((ImageView) buy.findViewById(id)).getDrawable()).getBitmap().isRecycled());
		}
		JsonObject rx = state().list("prescriptions").get(before).getAsJsonObject();
		// The fields are joined into one string so a single assertion reports all of them: the
		// ready user's id, checkStatus 0, and codes 32 and 3205 for the picked province and city.
		assertEquals(state().readyUserId() + " 0 32 3205", State.str(rx, "userId") + " " + State.str(rx, "checkStatus")
				+ " " + State.str(rx, "provinceCode") + " " + State.str(rx, "cityCode"));
		assertFalse(State.str(rx, "userAgent").isEmpty());
		// Three images are expected, matching the three photos left after the deletion.
		assertEquals(3, rx.getAsJsonArray("imageModels").size());
	}

	@Test
	public void photoOrderNeedsAProvinceAndAPhoto() {
		loginReadyUser();
		BuyPhotoActivity buy = open(BuyPhotoActivity.class, null).get();
		click(buy, R.id.prescrption_post_controller);
		// With neither a province nor a photo, the province toast comes first, so the province is
		// checked before the photos.
		assertEquals(str(R.string.take_product_city2), toast());

		waitFor(() -> { // 城市表从替身到了：选择框里有省
			// The picker is reopened until the city list has loaded; empty dialogs are dismissed
			// so the latest dialog is always the loaded one.
			click(buy, R.id.select_city);
			AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
			boolean loaded = !((WheelView) wheels.findViewById(R.id.province)).getSeletedItem().isEmpty();
			if (!loaded) {
				wheels.dismiss();
			}
			return loaded;
		});
		// Confirming without turning the wheels keeps the first province, 北京市.
		clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("北京市", text(buy, R.id.buy_order_province));
		click(buy, R.id.prescrption_post_controller);
		// With a province but no photo, the photo toast is shown and the screen stays open.
		assertEquals(str(R.string.msg_add_prs_pic), toast());
		assertFalse(buy.isFinishing());
	}

	@Test
	public void aProvinceWithNoCityOnSaleIsTakenAndChosenWithAnEmptyCity() {
		loginReadyUser();
		BuyPhotoActivity buy = open(BuyPhotoActivity.class, null).get();
		waitFor(() -> { // 城市表从替身到了
			click(buy, R.id.select_city);
			AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog is dismissed on every try, and the loaded check reads the wheel
			// afterwards.
			wheels.dismiss();
			return !((WheelView) wheels.findViewById(R.id.province)).getSeletedItem().isEmpty();
		});
		// A province that is on sale whose only city is not on sale (isSale 0) tests a province
		// with no selectable city.
		buy.separateCity(new Gson().<List<City>>fromJson("[{parentId:'0',isSale:1,code:'45',name:'广西壮族自治区'},"
				+ "{parentId:'45',isSale:0,code:'4501',name:'南宁市'}]", new TypeToken<List<City>>() {}.getType()));
		Tools.saveCity(buy, "广西壮族自治区");
		// setDefaultCity takes the saved province even though it has no city on sale.
		buy.setDefaultCity(); // 打开界面时
		assertEquals("广西壮族自治区", text(buy, R.id.buy_order_province));

		click(buy, R.id.select_city);
		AlertDialog wheels = ShadowAlertDialog.getLatestAlertDialog();
		// Turning to another province and back refreshes the city wheel for a province with no
		// cities.
		turnWheel((WheelView) wheels.findViewById(R.id.province), "江苏省");
		turnWheel((WheelView) wheels.findViewById(R.id.province), "广西壮族自治区");
		clickPositive(wheels);
		// The expected value pairs the province with an empty city text.
		assertEquals("广西壮族自治区|", text(buy, R.id.buy_order_province, R.id.buy_order_city));
	}

	// ---------------------------------------------------------------- pharmacies

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void locatedUserGetsTheNearestPharmacyAndCallsItMapsItOrOpensTheList() {
		// The location and its address are set before launch so the home screen can derive the
		// city code and cache latitude.
		locateAt(32.006, 118.731, "江苏省", "南京市", "建邺区");
		MainActivity main = startMainAgain();
		waitFor(() -> DataCache.getCityCode(main) != null && DataCache.getData("latitude") != null);
		click(main, R.id.home_buy_phramry);
		PharmacyActivity detail = open(PharmacyActivity.class, waitForStarted(PharmacyActivity.class)).get();
		// Name, hours, phone and address are joined so one assertion compares the nearest pharmacy
		// as a whole.
		assertEquals("健康大药房(河西店) 24小时营业 025-86781234 江苏省南京市建邺区江东中路88号", text(detail, R.id.pharmacy_name) + " "
				+ text(detail, R.id.pharmacy_service_time) + " " + text(detail, R.id.pharmacy_mobile) + " " + text(detail, R.id.pharmacy_address));
		ListView services = (ListView) detail.findViewById(R.id.pharmacy_service_list);
		assertEquals(1, services.getAdapter().getCount());
		assertEquals("24小时售药", rowText(services, 0, R.id.service_name));
		assertEquals("夜间窗口售药", rowText(services, 0, R.id.service_item_desc));

		// Telephony is turned on because the phone row only offers to dial when the feature is
		// present.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		click(detail, R.id.phone_wrap);
		clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("tel:025-86781234", nextStarted().getDataString());
		click(detail, R.id.pharmacy_map);
		// The map click only toasts here, as no map app is installed.
		assertEquals(str(R.string.map_baidu_not_install), toast());
		click(detail, R.id.pharmacy_more);
		assertStarted(PharmacyListActivity.class);
		// Opening the full list finishes the detail screen.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void withoutAPositionTheListOpensAndARowOpensItsDetail() {
		// The first pharmacy has its service list removed to check that a detail without services
		// still opens.
		state().list("pharmacies").get(0).getAsJsonObject().remove("sellerServiceModels"); // 这家没有服务
		// Clearing the cached coordinates makes the home click open the list instead of the
		// nearest pharmacy's detail.
		DataCache.putData("latitude", null);
		DataCache.putData("longtitude", null);
		MainActivity main = startMainAgain();
		click(main, R.id.home_buy_phramry);
		PharmacyListActivity list = open(PharmacyListActivity.class, assertStarted(PharmacyListActivity.class)).get();
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.medicine_shop_list)).getRefreshableView();
		waitFor(() -> rowCount(rows) == 3);
		// Position 0 is the pull list's header, so the third pharmacy sits at position 3.
		assertEquals("健康大药房(观前街店)", rowText(rows, 3, R.id.name));
		assertEquals("0512-65231234", rowText(rows, 3, R.id.telephone));

		rows.performItemClick(null, 3, 3);
		PharmacyActivity detail = open(PharmacyActivity.class, assertStarted(PharmacyActivity.class)).get();
		assertEquals("健康大药房(观前街店)", text(detail, R.id.pharmacy_name));
		// A detail opened from the list hides its more link.
		assertEquals(View.GONE, detail.findViewById(R.id.pharmacy_more).getVisibility());
	}

	/** 下拉列表里的行数（不算头尾的加载行）。 */
	private static int rowCount(ListView list) {
		// rows returns null until the list has data, and counting that as 0 lets waitFor poll
		// before the first answer.
		return rows(list) == null ? 0 : rows(list).getCount();
	}

	private static String rowText(ListView list, int position, int id) {
		// A fresh row view is built from the adapter, so rows that are off screen or not yet laid
		// out can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	// ---------------------------------------------------------------- current city

	/** Robolectric 的 Geocoder 影子按实例给结果，Tools.localMine 每次新建：这个影子给所有实例同一个地点。 */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Static and set by locateAt, so every Geocoder instance answers with the same address; it
		 * must be set before any lookup.
		 */
		static Address place;

		@Implementation
		protected static boolean isPresent() {
			// Reporting the geocoder as present lets the app look up addresses at all.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// The coordinates and max are ignored, so every lookup returns this one address.
			return Collections.singletonList(place);
		}
	}

	/** 设备的最后已知位置和它的地址。 */
	private static void locateAt(double latitude, double longitude, String province, String city, String district) {
		// The fine-location permission and an enabled GPS provider are both granted so the last
		// known location is readable.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The fix time is set to now, when the location is created.
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		PlaceGeocoder.place = new Address(Locale.CHINA);
		PlaceGeocoder.place.setAdminArea(province);
		PlaceGeocoder.place.setLocality(city);
		PlaceGeocoder.place.setSubLocality(district);
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void locatedCityShowsOnHomeAndAMunicipalityShowsItsDistrict() {
		locateAt(32.04, 118.78, "江苏省", "南京市", "玄武区");
		MainActivity main = startMainAgain();
		// For a normal province, the home screen and Tools.getCity show the city.
		waitFor(() -> "南京市".equals(text(main, R.id.home_position_text)));
		assertEquals("南京市", Tools.getCity(main));

		// When the province and city are the same municipality, the district is shown and stored
		// instead of the city.
		locateAt(39.93, 116.42, "北京市", "北京市", "东城区");
		// Pausing and resuming the activity is what makes it locate again with the new position.
		mainController.pause().resume(); // 回到首页
		waitFor(() -> "东城区".equals(text(main, R.id.home_position_text)));
		assertEquals("东城区", Tools.getCity(main));
	}

	@Test
	public void pickedCityOrTheLocationRowShowsOnHome() {
		MainActivity main = startMainAgain();
		assertEquals("苏州市", pickCity(main, "苏州市"));
		waitFor(() -> "苏州市".equals(text(main, R.id.home_position_text)));
		// A picked city survives a pause and resume of the home screen and stores its city code.
		mainController.pause().resume();
		assertEquals("苏州市", text(main, R.id.home_position_text));
		assertEquals("3205", DataCache.getCityCode(main));

		loginReadyUser(); // 定位一行显示用户所在城市
		// Passing null taps the location row, which reports the logged-in user's city.
		assertEquals("南京市", pickCity(main, null));
		waitFor(() -> "南京市".equals(text(main, R.id.home_position_text)));
		assertEquals("南京市", Tools.getCity(main));
	}

	/** 点首页的城市，在 PositionActivity 里点这个城市（null：点定位一行），把结果交回首页；返回结果里的城市名。 */
	private static String pickCity(MainActivity main, String name) {
		click(main, R.id.home_position_text);
		Intent pick = assertStarted(PositionActivity.class);
		PositionActivity position = open(PositionActivity.class, pick).get();
		if (name == null) {
			click(position, R.id.city_layout);
		} else {
			ListView list = ((PullToRefreshListView) position.findViewById(R.id.city_list)).getRefreshableView();
			waitFor(() -> rowCount(list) > 0);
			// The walk starts at 1 because position 0 is the list header; the name must be in the
			// list.
			int row = 1;
			while (!name.equals(((City) list.getAdapter().getItem(row)).getName())) {
				row++;
			}
			list.performItemClick(null, row, row);
		}
		assertTrue(position.isFinishing());
		// The picker sets its result and finishes, and receiveResult hands that intent to
		// MainActivity as the result of the pick request.
		Intent result = shadowOf(position).getResultIntent();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
		idle();
		return result.getStringExtra("cityName");
	}

	// ---------------------------------------------------------------- messages

	@Test
	public void badgeCountsUnreadMessagesAndOpeningOneMarksItRead() {
		for (int i = 0; i < 10; i++) { // 更早的已读消息：第一页 10 条，下拉再来 4 条
			// Each copy of the read message m3 gets its own uid and is 1 ms older than the one
			// before, which keeps the sort order fixed.
			JsonObject old = state().find("messages", "uid", "m3").deepCopy();
			old.addProperty("uid", "old" + i);
			old.addProperty("createTime", 1700000000000L - i);
			state().list("messages").add(old);
		}
		loginReadyUser();
		MainActivity main = startMainAgain();
		waitFor(() -> main.findViewById(R.id.home_message_num).getVisibility() == View.VISIBLE);
		// Two seeded messages are unread, so the badge shows 2.
		assertEquals("2", text(main, R.id.home_message_num));

		click(main, R.id.home_message_icon);
		ActivityController<NewsListActivity> news = Robolectric.buildActivity(NewsListActivity.class, assertStarted(NewsListActivity.class)).setup();
		PullToRefreshListView pullList = (PullToRefreshListView) news.get().findViewById(R.id.news_list);
		ListView rows = pullList.getRefreshableView();
		waitFor(() -> rowCount(rows) == 10);
		assertEquals("很抱歉，您的处方未通过审核。", rowText(rows, 2, R.id.new_content));
		// Row 2 is the refused-prescription message m2, shown with the unread icon.
		assertEquals(R.drawable.unread, rowImage(rows, 2));
		pull(pullList);
		// Ten copies plus the seeded messages make 14 rows; a third pull finds nothing and only
		// shows the empty toast.
		waitFor(() -> rowCount(rows) == 14);
		pull(pullList);
		waitFor(() -> str(R.string.result_empty).equals(toast()));
		assertEquals(14, rowCount(rows));

		rows.performItemClick(null, 2, 2);
		// Opening m2 starts the prescription screen with status 2 and marks m2 read (status 1),
		// and the row's icon then turns read.
		assertEquals("2", assertStarted(PrescriptionActivity.class).getStringExtra("status"));
		waitFor(() -> "1".equals(State.str(state().find("messages", "uid", "m2"), "status")));
		waitFor(() -> rowImage(rows, 2) == R.drawable.read);

		news.pause().resume(); // 从处方界面回来：从第一页重新加载，仍是已读
		// The tap lands on a row that is still shown while the reload answer is pending, checking
		// that a tap in that window is harmless.
		tap(rows, rows.getChildAt(rows.getChildCount() / 2)); // 重新加载的应答到达之前，点一下还显示着的一行
		waitFor(() -> rowCount(rows) == 10 && rowImage(rows, 2) == R.drawable.read);
		rows.performItemClick(null, 1, 1);
		// Row 1 opens the order list with status 05; once m1 is also read, resuming home hides the
		// badge.
		assertEquals("05", assertStarted(OrderListActivity.class).getStringExtra("status"));
		waitFor(() -> "1".equals(State.str(state().find("messages", "uid", "m1"), "status")));
		mainController.pause().resume();
		waitFor(() -> main.findViewById(R.id.home_message_num).getVisibility() == View.GONE);
	}

	/** 手指在列表的这一行上按下再抬起。 */
	private static void tap(ListView list, View row) {
		long t = SystemClock.uptimeMillis();
		// The touch goes to the vertical middle of the row, at an x of 50.
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
		// 300 ms of looper time lets the list's tap and press timeouts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void aMessageWithNoScreenToOpenOnlyTurnsRead() {
		JsonObject refused = state().find("messages", "uid", "m2");
		for (String uid : new String[] {"m5", "m6"}) { // m5：审核中（status 3），m6：没有参数
			JsonObject msg = refused.deepCopy();
			msg.addProperty("uid", uid);
			// charAt(1) is '5' or '6', so m5 is 1 ms newer than m6 and both are newer than the
			// seeded messages, which puts them in rows 1 and 2.
			msg.addProperty("createTime", 1800000000000L - uid.charAt(1));
			state().list("messages").add(msg);
		}
		state().find("messages", "uid", "m5").addProperty("parameters", "{\"tempId\":\"200\",\"content\":{\"status\":\"3\"}}");
		state().find("messages", "uid", "m6").remove("parameters");
		loginReadyUser();
		ListView rows = ((PullToRefreshListView) open(NewsListActivity.class, null).get().findViewById(R.id.news_list)).getRefreshableView();
		// Six rows are the four seeded messages plus m5 and m6.
		waitFor(() -> rowCount(rows) == 6);
		rows.performItemClick(null, 1, 1);
		rows.performItemClick(null, 2, 2);
		// Neither message opens a screen; both are still marked read.
		assertNull(nextStarted());
		waitFor(() -> "1".equals(State.str(state().find("messages", "uid", "m5"), "status"))
				&& "1".equals(State.str(state().find("messages", "uid", "m6"), "status")));
	}

	private static int rowImage(ListView list, int position) {
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.news);
		// The drawable reports the resource id it was inflated from, so read and unread icons can
		// be compared as ids.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	// ---------------------------------------------------------------- charity, box and doctors

	@Test
	public void charityBoxAndDoctorsAskForLoginThenOpen() throws Exception {
		MainActivity main = startMainAgain();
		// Each of the three entries asks for login while logged out.
		for (int id : new int[] {R.id.home_charity_img, R.id.home_box_img, R.id.home_doctor_img}) {
			click(main, id);
			assertStarted(LoginActivity.class);
		}
		loginReadyUser();
		// The login token is read from the data preferences; it must not be empty, because the
		// charity link embeds it URL-encoded.
		String token = context().getSharedPreferences("data", Context.MODE_PRIVATE).getString("token", "");
		assertFalse(token.isEmpty());
		click(main, R.id.home_charity_img);
		Intent charity = assertStarted(CharityEventActivity.class);
		assertEquals(str(R.string.charity_txt), charity.getStringExtra("title"));
		// Only the token is URL-encoded; the target URL is appended as it is.
		String link = "https://wx.medshop.example/wechatAuth/createCookieFromApp?token=" + URLEncoder.encode(token, "UTF-8")
				+ "&targetUrl=https://wx.medshop.example/cishan/charity_1.html";
		assertEquals(link, charity.getStringExtra("link_url"));
		CharityEventActivity page = open(CharityEventActivity.class, charity).get();
		assertEquals(str(R.string.charity_txt), text(page, R.id.title));
		assertEquals(link, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		click(main, R.id.home_box_img);
		open(MyMedicineBoxActivity.class, assertStarted(MyMedicineBoxActivity.class)).get();
		click(main, R.id.home_doctor_img);
		open(MyDoctorActivity.class, assertStarted(MyDoctorActivity.class)).get();
	}

	// ---------------------------------------------------------------- health

	@Test
	public void healthTabsListArticlesPagedByPullingAndOpenOne() {
		for (int i = 0; i < 8; i++) { // 健康知识共 11 篇：第一页 10 篇，下拉再来 1 篇
			JsonObject more = state().find("health", "id", "h1").deepCopy();
			more.addProperty("title", "健康知识" + i);
			state().list("health").add(more);
		}
		MainActivity main = startMainAgain();
		click(main, R.id.home_health_img);
		HealthActivity health = open(HealthActivity.class, assertStarted(HealthActivity.class)).get();
		ViewPager pager = (ViewPager) health.findViewById(R.id.health_viewpager);
		HealthActivity.FragmentPagerAdapter tabs = (HealthActivity.FragmentPagerAdapter) pager.getAdapter();
		// getItem(0) is the knowledge tab's fragment, and its view holds the pull list.
		PullToRefreshListView knowList = (PullToRefreshListView) tabs.getItem(0).getView().findViewById(R.id.medical_list);
		ListView know = knowList.getRefreshableView();
		waitFor(() -> rowCount(know) == 10);
		assertEquals("春季如何预防感冒", rowText(know, 1, R.id.health_title));
		pull(knowList);
		// The pull loads the second page: 3 seeded plus 8 copies make 11.
		waitFor(() -> rowCount(know) == 11);

		click(health, R.id.doctor_class);
		// Clicking the doctor-class label moves the pager to page 1 and shows txt2 instead of
		// txt1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, health.findViewById(R.id.txt2).getVisibility());
		assertEquals(View.GONE, health.findViewById(R.id.txt1).getVisibility());
		ListView doctor = ((PullToRefreshListView) tabs.getItem(1).getView().findViewById(R.id.medical_list)).getRefreshableView();
		waitFor(() -> rowCount(doctor) == 2);
		doctor.performItemClick(null, 2, 2);
		HealthInfoActivity info = open(HealthInfoActivity.class, assertStarted(HealthInfoActivity.class)).get();
		assertEquals(str(R.string.doctor_class), text(info, R.id.health_know_title));
		// The article is loaded as HTML data, which must contain both the article title and the
		// body of article h5.
		String page = shadowOf((WebView) info.findViewById(R.id.lore_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("医生讲堂：心绞痛的急救") && page.contains(State.str(state().find("health", "id", "h5"), "content")));
	}

	@Test
	public void anArticleWithColoursAndPercentagesLoadsWhole() {
		// '#' and '%' are special in data: URLs, so this content only arrives intact when it is
		// loaded with a base URL rather than as a plain data URL.
		String content = "<p style='color:#c00'>约 50% 的患者</p>";
		Health article = new Gson().fromJson("{title:'t',manner:'03',content:\"" + content + "\"}", Health.class);
		HealthInfoActivity info = open(HealthInfoActivity.class, new Intent().putExtra("health", article)).get();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) info.findViewById(R.id.lore_content)).getLastLoadDataWithBaseURL();
		assertNotNull("loaded as a data: URL, cut at '#'", page);
		// The page must end with the full content, showing that nothing was cut at the '#'.
		assertTrue(page.data, page.data.endsWith(content));
	}

	@Test
	public void healthTabsKeepTheirArticlesWhenTheScreenIsRecreated() {
		ActivityController<HealthActivity> health = open(HealthActivity.class, null);
		// After recreation both tabs must load their articles again: 3 knowledge and 2 doctor
		// rows.
		health.recreate();
		ListView know = tabList(health.get(), 0), doctor = tabList(health.get(), 1);
		waitFor(() -> rowCount(know) == 3 && rowCount(doctor) == 2);
	}

	/** 页签里的文章列表（FragmentPagerAdapter 以 android:switcher:页面id:序号 记下页签）。 */
	private static ListView tabList(HealthActivity health, int tab) {
		// The fragments restored after recreation are found by the pager adapter's tag instead of
		// by calling getItem again.
		View page = health.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.health_viewpager + ":" + tab).getView();
		return ((PullToRefreshListView) page.findViewById(R.id.medical_list)).getRefreshableView();
	}

	// ---------------------------------------------------------------- network

	@Test
	public void networkStateFollowsConnectivityBroadcasts() {
		assertEquals(GlobalEnvironment.NetworkType.WIFI, networkAfter(ConnectivityManager.TYPE_WIFI));
		assertEquals(GlobalEnvironment.NetworkType.MOBILE, networkAfter(ConnectivityManager.TYPE_MOBILE));
		assertEquals(GlobalEnvironment.NetworkType.DISCONNECT, networkAfter(-1));
	}

	/** 网络换成这一种（-1：断开）并广播后，应用记下的网络类型。 */
	private static GlobalEnvironment.NetworkType networkAfter(int type) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A type below 0 clears the active network; any other type becomes a connected network of
		// that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast and the idle let the app's connectivity receiver run before the recorded
		// type is read.
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		return GlobalEnvironment.getEnv().getNetworkType();
	}
}
