/*
 * Exercises the cart, order submission, order list, order confirmation, order detail and rating
 * screens by opening each activity, clicking its views and checking both what the screen shows and
 * the records in the test backend reached through state(). Most tests start with loginReadyUser(),
 * may edit backend records before a screen opens, and then poll with waitFor or waitRow because
 * replies arrive asynchronously. Several tests hold the state() monitor while clicking or
 * scrolling, so the view changes before the reply is applied and each late reply must still land
 * on its own item. The helpers at the end find list rows by their shown text, read checkbox and
 * image state, and build money and order-number texts.
 */
package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.backend.BackendServer;
import com.jallebex.patient.cart.activity.ShoppingCartActivity;
import com.jallebex.patient.cart.adapter.ShoppingCartAdapter;
import com.jallebex.patient.cart.adapter.ShoppingCartConfirmAdapter;
import com.jallebex.patient.cart.model.CartItem;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.order.activity.OrderCheckingActivity;
import com.jallebex.patient.order.activity.OrderConfirmActivity;
import com.jallebex.patient.order.activity.OrderConfirmedActivity;
import com.jallebex.patient.order.activity.OrderDetailViewActivity;
import com.jallebex.patient.order.activity.OrderEvaluteActivity;
import com.jallebex.patient.order.activity.OrderListActivity;
import com.jallebex.patient.order.activity.OrderSubmitActivity;
import com.jallebex.patient.order.adapter.OrderMedicineAdapter;
import com.jallebex.patient.order.adapter.OrderSubmitItemAdapter;
import com.jallebex.patient.order.model.OrderDetailModel;
import com.jallebex.patient.personal.activity.LogisticsActivity;
import com.jallebex.patient.personal.activity.MyCuponesActivity;
import com.jallebex.patient.point.activity.PointListActivity;
import com.jallebex.patient.prescription.activity.PrescriptionViewActivity;
import com.jallebex.patient.product.activity.ProductListActivity;
import com.jallebex.patient.utils.HttpUtils;
import com.jallebex.patient.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * 购物车和订单的各项工作，从各自的界面驱动，对着后台替身检查界面和替身里的状态。
 */
public class CartOrderJobsTest extends AppTestBase {

	/**
	 * The product name shown on a cart row; row and waitRow match it exactly against a visible
	 * TextView.
	 */
	private static final String COLD = "999感冒灵颗粒"; // 购物车 c1，数量 2
	private static final String VITC = "维生素C片"; // 购物车 c2，数量 1

	// ---------------------------------------------------------------- 购物车

	@Test
	public void cartChangesQuantitiesSelectsRowsAndSwitchesToEditMode() {
		loginReadyUser();
		Activity a = open(ShoppingCartActivity.class, null).get();
		View cold = waitRow(a, COLD);
		assertEquals("2", text(cold, R.id.count));
		// 选中的件数和总价：2 × 15.50 + 6.00
		assertEquals("2 37.0", summary(cold));

		// The test waits for the row to show 3 and then reads the backend record for sku 6901001,
		// so the view and the server must both hold the new quantity.
		click(cold.findViewById(R.id.add_count));
		waitFor(() -> "3".equals(text(cold, R.id.count)));
		assertEquals(3, cartQuantity("6901001"));
		// Three at 15.50 plus the unchanged 6.00 gives 46.50 + 6.00 = 52.5, still with two items
		// selected.
		assertEquals("2 52.5", summary(cold));
		click(cold.findViewById(R.id.decrease_count));
		waitFor(() -> "2".equals(text(cold, R.id.count)));
		assertEquals(2, cartQuantity("6901001"));
		// − 在 1 停住：不发请求
		View vitc = row(a, VITC);
		click(vitc.findViewById(R.id.decrease_count));
		// When nothing should change there is no condition to wait on, so a fixed settle runs
		// before checking that the view and the backend quantity both stayed at 1.
		settle(300);
		assertEquals("1", text(vitc, R.id.count));
		assertEquals(1, cartQuantity("6901006"));

		// 点行切换该行的勾选；全选框跟随
		assertTrue(checked(a, R.id.checkall));
		// Both rows start selected, so select-all starts checked; clicking a row toggles only that
		// row's checkbox.
		click(cold);
		assertFalse(checked(cold, R.id.product_select_cb));
		assertFalse(checked(a, R.id.checkall));
		// With only the vitamin C row selected the summary drops to one item at 6.00.
		assertEquals("1 6.0", summary(cold));
		click(vitc);
		assertFalse(checked(vitc, R.id.product_select_cb));
		// Select-all after both rows were cleared checks every row again, so the summary returns
		// to 2 items and 37.0.
		click(a.findViewById(R.id.checkall));
		assertTrue(checked(row(a, COLD), R.id.product_select_cb));
		assertTrue(checked(row(a, VITC), R.id.product_select_cb));
		assertEquals("2 37.0", summary(cold));

		// Edit mode swaps the bottom bars: the delete bar shows and the order bar hides; the
		// finish button reverses this.
		click(a.findViewById(R.id.shop_edit));
		assertEquals(View.VISIBLE, a.findViewById(R.id.shop_delet_product_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.shop_post_order_layout).getVisibility());
		click(a.findViewById(R.id.shop_edit_compelet));
		assertEquals(View.GONE, a.findViewById(R.id.shop_delet_product_layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.shop_post_order_layout).getVisibility());
	}

	@Test
	public void emptyCartShowsBlankInfoAndLeadsToProducts() {
		// 没有登录时购物车不载入：全选和收藏没有可选的
		Activity anonymous = open(ShoppingCartActivity.class, null).get();
		// These clicks come before anything is loaded; of the three, the favourite button is the
		// one checked, and it answers with the nothing-selected toast.
		click(anonymous.findViewById(R.id.checkall));
		click(anonymous.findViewById(R.id.shop_edit));
		click(anonymous.findViewById(R.id.add_concern));
		assertEquals(str(R.string.need_select_drug), ShadowToast.getTextOfLatestToast());

		loginReadyUser();
		// Removing the first two records twice empties the ready user's cart before the screen
		// opens.
		state().list("cart").remove(0);
		state().list("cart").remove(0);
		Activity a = open(ShoppingCartActivity.class, null).get();
		waitFor(() -> a.findViewById(R.id.blank_info).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.orders_list).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.shop_post_order_layout).getVisibility());
		// nextStarted reads the intent the screen started, so the empty-cart button is checked by
		// its target class.
		click(a.findViewById(R.id.add_product));
		assertEquals(ProductListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void deleteSelectedItemsAfterConfirmingThenSelectAllAndDeleteTheRest() {
		loginReadyUser();
		ActivityController<ShoppingCartActivity> c = open(ShoppingCartActivity.class, null);
		Activity a = c.get();
		// Unchecking vitamin C leaves only the cold-remedy row selected, so the delete
		// confirmation must count exactly 1.
		click(waitRow(a, VITC).findViewById(R.id.product_select_cb));
		click(a.findViewById(R.id.shop_edit));
		click(a.findViewById(R.id.deleshop));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is built as prefix text, then the selected count, then suffix text; here the
		// count is 1.
		assertEquals(str(R.string.shoppingcar_delet_txt) + 1 + str(R.string.shoppingcar_delet_txt1), shadowOf(dialog).getMessage().toString());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> row(a, COLD) == null);
		assertEquals(str(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		// One record is left for the user, and cartQuantity returns 0 because no record for the
		// cold remedy's sku remains.
		assertEquals(1, state().mine("cart", state().readyUserId()).size());
		assertEquals(0, cartQuantity("6901001"));
		// 还在编辑模式：只有删除栏
		assertEquals(View.GONE, a.findViewById(R.id.shop_post_order_layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.shop_delet_product_layout).getVisibility());

		// 删除后什么都没选：提示；全选后再删，删的是剩下的那一件
		click(a.findViewById(R.id.deleshop));
		assertEquals(str(R.string.need_select_drug), ShadowToast.getTextOfLatestToast());
		click(a.findViewById(R.id.checkall));
		click(a.findViewById(R.id.deleshop));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> a.findViewById(R.id.blank_info).getVisibility() == View.VISIBLE);
		assertTrue(state().mine("cart", state().readyUserId()).isEmpty());

		// 清空后退出了编辑模式：商品回到购物车，回到这个界面时是下单栏
		state().list("cart").add(JsonParser.parseString("{\"id\":\"c9\",\"userId\":\"u1\",\"sku\":\"6901001\",\"quantity\":1}"));
		c.pause().resume();
		waitRow(a, COLD);
		assertEquals(View.VISIBLE, a.findViewById(R.id.shop_post_order_layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.shop_edit).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.shop_delet_product_layout).getVisibility());
	}

	@Test
	public void favouriteTheSelectedItems() {
		loginReadyUser();
		Activity a = open(ShoppingCartActivity.class, null).get();
		waitRow(a, COLD);
		// Every row is selected on open, so favouriting must add follow records for both skus.
		click(a.findViewById(R.id.add_concern));
		waitFor(() -> str(R.string.is_collect).equals(ShadowToast.getTextOfLatestToast()));
		List<String> followed = new ArrayList<String>();
		for (JsonObject f : state().mine("follows", state().readyUserId())) {
			followed.add(State.str(f, "sku"));
		}
		// The followed skus are the failure message, so a failing run shows what was stored.
		assertTrue(followed.toString(), followed.contains("6901001") && followed.contains("6901006"));
	}

	@Test
	public void quantityChangeStaysWithItsItemWhenTheRowScrollsAway() {
		loginReadyUser();
		// Six more items make eight rows in all, enough for scrolling to push the cold-remedy row
		// off screen and reuse its view for another product.
		for (String sku : new String[] {"6901002", "6901003", "6901004", "6901005", "6901007", "6901008"}) {
			state().list("cart").add(JsonParser.parseString("{\"id\":\"x" + sku + "\",\"userId\":\"u1\",\"sku\":\"" + sku + "\",\"quantity\":1}"));
		}
		ActivityController<ShoppingCartActivity> c = null;
		// The check runs once for + and once for −, each on a fresh screen; the expected quantity
		// goes 2 + 1 = 3 and then 3 − 1 = 2.
		for (int button : new int[] {R.id.add_count, R.id.decrease_count}) {
			c = open(ShoppingCartActivity.class, null);
			Activity a = c.get();
			View row = waitRow(a, COLD);
			ListView list = (ListView) row.getParent();
			int quantity = cartQuantity("6901001") + (button == R.id.add_count ? 1 : -1);
			// 回复到来之前这一行滑出屏幕，它的 View 用来显示别的商品
			synchronized (state()) {
				// performClick is used instead of click so nothing runs between the press and the
				// scroll while this block holds the state() monitor.
				row.findViewById(button).performClick();
				// Scrolls at most 20 × 60 = 1200 pixels, stopping once the row's name is no longer
				// the cold remedy, which means the view now shows another item.
				for (int i = 0; i < 20 && COLD.equals(text(row, R.id.name)); i++) {
					list.scrollListBy(60);
				}
			}
			waitFor(() -> cartQuantity("6901001") == quantity);
			awaitTasks();
			// Item 0 of the adapter is the cold remedy's CartItem and must carry the new quantity
			// even though its row view was reused when the reply came.
			assertEquals(quantity, ((CartItem) rows(list).getItem(0)).getQuantity());
			// The reused view now shows one of the added items, all seeded with quantity 1, so the
			// reply was not written onto the wrong row.
			assertEquals("1", text(row, R.id.count));
		}

		// 回到这个界面，新的购物车到来之前手指就滑动列表
		ListView list = ((PullToRefreshListView) c.get().findViewById(R.id.orders_list)).getRefreshableView();
		synchronized (state()) {
			c.pause().resume();
			list.scrollListBy(200);
			list.scrollListBy(200);
		}
		// Eight rows is the two seeded items plus the six added above; scrolling during the reload
		// must not keep the new data from showing.
		waitFor(() -> rows(list).getCount() == 8);
	}

	// ---------------------------------------------------------------- 下单

	@Test
	public void orderFromTheCartTabWithCityAndPhotos() throws Exception {
		loginReadyUser();
		JsonArray cart = state().list("cart");
		// The first seeded record is kept to be put back later; both are removed so the cart tab
		// starts empty.
		JsonObject c1 = cart.remove(0).getAsJsonObject();
		cart.remove(0);
		// 不是第一次启动（没有引导页）；启动图之后首页载入，主界面出现
		context().getSharedPreferences(context().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("first_in", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		waitFor(() -> main.findViewById(R.id.main).isShown());
		// 购物车还没载入就点全选：没有可选的
		synchronized (state()) {
			// The cart tab is opened and select-all pressed while the monitor is held, so the
			// press comes before the cart has loaded.
			main.findViewById(R.id.message).performClick();
			idle();
			main.findViewById(R.id.checkall).performClick();
		}
		waitFor(() -> main.findViewById(R.id.blank_info) != null && main.findViewById(R.id.blank_info).isShown());
		assertEquals(View.GONE, main.findViewById(R.id.shop_post_order_layout).getVisibility());

		// 商品回到购物车（加购了一件普通药和一件项目药），再回到购物车页签：下单栏又出现
		cart.add(c1);
		// This record is the item shown as 格列卫, which the next waitRow finds; with the restored
		// record the cart holds two rows.
		cart.add(JsonParser.parseString("{\"id\":\"c9\",\"userId\":\"u1\",\"sku\":\"6901008\",\"quantity\":1}"));
		click(main.findViewById(R.id.product));
		click(main.findViewById(R.id.message));
		View project = waitRow(main, "格列卫 甲磺酸伊马替尼片");
		assertEquals(View.VISIBLE, main.findViewById(R.id.shop_post_order_layout).getVisibility());
		// 再回到购物车页签，新的数据到来之前手指就滑动列表
		ListView cartList = (ListView) project.getParent();
		click(main.findViewById(R.id.product));
		synchronized (state()) {
			main.findViewById(R.id.message).performClick();
			idle();
			cartList.scrollListBy(200);
			cartList.scrollListBy(200);
		}
		project = waitRow(main, "格列卫 甲磺酸伊马替尼片");
		// With both rows selected the first submit is refused with fin_select_drug; select-all
		// then clears every row, so the next submit gets need_select_drug, and only with the cold
		// remedy alone selected does submit start OrderSubmitActivity.
		click(main.findViewById(R.id.shop_post_order));
		assertEquals(str(R.string.fin_select_drug), ShadowToast.getTextOfLatestToast());
		click(main.findViewById(R.id.checkall));
		click(main.findViewById(R.id.shop_post_order));
		assertEquals(str(R.string.need_select_drug), ShadowToast.getTextOfLatestToast());
		click(row(main, COLD).findViewById(R.id.product_select_cb));
		click(main.findViewById(R.id.shop_post_order));
		Intent submit = nextStarted();
		assertEquals(OrderSubmitActivity.class.getName(), submit.getComponent().getClassName());
		// The non-null check proves the second waitRow found the row after the list was scrolled
		// during the reload.
		assertNotNull(project);

		Activity a = open(OrderSubmitActivity.class, submit).get();
		waitRow(a, COLD);
		click(a.findViewById(R.id.select_city));
		// Accepting the city dialog's default choice fills in 北京市 as the province.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("北京市", text(a, R.id.buy_order_province));
		click(a.findViewById(R.id.post_order));
		// Submitting with no prescription photo is refused with photo_to_order.
		assertEquals(str(R.string.photo_to_order), ShadowToast.getTextOfLatestToast());
		// 照片存不下（图片目录不可写）：不显示，提示重新添加
		File pictures = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Replacing the pictures directory with a plain file makes saving the photo fail; exactly
		// one toast is added and the first photo slot stays hidden.
		assertTrue(pictures.delete() && pictures.createNewFile());
		int toasts = ShadowToast.shownToastCount();
		addPhoto(a, false);
		assertEquals(View.GONE, a.findViewById(R.id.rl_prescription_photos1).getVisibility());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// With the directory restored the four photos save, and after the fourth the add slot
		// rl_prescription_photos is hidden.
		assertTrue(pictures.delete() && pictures.mkdirs());
		for (int i = 1; i <= 4; i++) {
			addPhoto(a, false);
		}
		assertEquals(View.GONE, a.findViewById(R.id.rl_prescription_photos).getVisibility());
		// 删掉第一张：其余三张前移，四张中的最后一张也随订单上传
		click(a.findViewById(R.id.tv_delete1));
		// Three photos remain after the delete, in slots 1 to 3, so slot 4 is hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_prescription_photos3).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_prescription_photos4).getVisibility());
		// 上传失败（连不上服务器）：提示，可以再提交
		noNetwork();
		click(a.findViewById(R.id.post_order));
		waitFor(() -> str(R.string.btn_msg_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.findViewById(R.id.post_order).isEnabled());
		System.setProperty(HttpUtils.SERVER_PROPERTY, backend().baseUrl());
		click(a.findViewById(R.id.post_order));
		// A finished submit closes the screen and starts OrderCheckingActivity.
		waitFor(() -> a.isFinishing());
		assertEquals(OrderCheckingActivity.class.getName(), nextStarted().getComponent().getClassName());

		JsonObject rx = last(state().mine("prescriptions", state().readyUserId()));
		assertEquals("0", State.str(rx, "checkStatus"));
		// Three images: four were added and one was deleted.
		assertEquals(3, rx.getAsJsonArray("imageModels").size());
		// The province picked in the city dialog is sent with the prescription.
		assertEquals("11", State.str(rx, "provinceCode"));
		JsonObject order = last(state().mine("orders", state().readyUserId()));
		assertEquals("01", State.str(order, "appOrderStatusCode"));
		// The prescription and the order carry the same appId, which links them.
		assertEquals(State.str(rx, "appId"), State.str(order, "appId"));
		JsonObject line = order.getAsJsonArray("lines").get(0).getAsJsonObject();
		assertEquals("6901001", State.str(line, "sku"));
		// The order line carries the cold remedy's cart quantity of 2, it is the only line, and
		// its cart record is gone afterwards.
		assertEquals(2, State.num(line, "amount"));
		assertEquals(1, order.getAsJsonArray("lines").size());
		assertEquals(0, cartQuantity("6901001"));
		// 日志里没有解密后的订单内容
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("TAG")) {
			assertFalse(log.msg, log.msg.startsWith("data2") && log.msg.contains("productId"));
		}

		// 默认城市是个省：选城市时列的是这个省的市，确定后显示的市和送出的一致
		Tools.saveCity(context(), "江苏省");
		// Opened again with the same intent, the screen reads the saved province and shows 南京市 as
		// the city.
		Activity again = open(OrderSubmitActivity.class, submit).get();
		waitFor(() -> "南京市".equals(text(again, R.id.buy_order_city)));
		click(again.findViewById(R.id.select_city));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The two-id text call reads province and city together; accepting the dialog's default
		// must keep the same pair.
		assertEquals("江苏省|南京市", text(again, R.id.buy_order_province, R.id.buy_order_city));
	}

	// ---------------------------------------------------------------- 我的订单

	@Test
	public void myOrdersByStatusTabPagedByPullingAndRowsOpenConfirmOrDetails() throws Exception {
		loginReadyUser();
		for (int i = 0; i < 8; i++) {
			// Eight copies of order o4, each with its own id, number and time, make the all-orders
			// tab need more than one page.
			JsonObject o = state().find("orders", "orderId", "o4").deepCopy();
			o.addProperty("orderId", "ox" + i);
			o.addProperty("orderNo", "DD2024030100" + i);
			o.addProperty("orderTime", "2024-03-01 10:00:0" + i);
			state().list("orders").add(o);
		}
		// Status "05" opens on tab 0; the other tabs are selected with setCurrentTab.
		ActivityController<OrderListActivity> c = open(OrderListActivity.class, new Intent().putExtra("status", "05"));
		OrderListActivity a = c.get();
		// Robolectric 的 TabHost 不隐藏别的页签的内容：在各页签自己的容器里找
		TabHost tabs = (TabHost) a.findViewById(R.id.mytab);
		assertEquals(0, tabs.getCurrentTab());
		waitRow(a.findViewById(R.id.widget_tab_confirm), orderNo("DD20240501001"));
		tabs.setCurrentTab(1);
		View pay = a.findViewById(R.id.widget_tab_pay);
		waitRow(pay, orderNo("DD20240420001"));
		// The order on the confirm tab must not appear on the pay tab.
		assertNull(row(pay, orderNo("DD20240501001")));
		tabs.setCurrentTab(2);
		waitRow(a.findViewById(R.id.widget_tab_evalute), orderNo("DD20240410001"));
		tabs.setCurrentTab(3);
		View all = a.findViewById(R.id.widget_tab_all);
		// The all tab must show at least 10 rows on its first page; pulling loads more, for 12 in
		// total.
		ListView list = waitList(all, 10);
		// 列表占满页签，画出了行；待收货的单没有确认按钮，取消按钮靠右，不压住金额
		assertTrue(list.getLastVisiblePosition() > list.getHeaderViewsCount());
		View o2 = row(all, orderNo("DD20240420001"));
		// The cancel button starts at or right of the price's right edge, so the two do not
		// overlap.
		assertTrue(o2.findViewById(R.id.cancel_order).getLeft() >= o2.findViewById(R.id.order_price).getRight());
		pull(list);
		waitFor(() -> rows(list).getCount() == 12);

		// Item positions count list headers, so the first order row sits at getHeaderViewsCount().
		int first = list.getHeaderViewsCount();
		list.performItemClick(null, first, 0); // o1，待确认
		Intent confirm = nextStarted();
		assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals("o1", confirm.getStringExtra("orderId"));
		list.performItemClick(null, first + 1, 0); // o2，待收货
		Intent detail = nextStarted();
		assertEquals(OrderDetailViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("o2", detail.getStringExtra("orderId"));

		// 从详情回来：列表从第 1 页重新载入（新的一页到来之前手指就滑动列表）
		synchronized (state()) {
			// Resuming reloads from page 1, so the count drops from 12 back to 10 and the first
			// row is o1 again, despite the scrolling before that page arrived.
			c.pause().resume();
			list.scrollListBy(200);
			list.scrollListBy(200);
		}
		waitFor(() -> rows(list).getCount() == 10);
		assertEquals("o1", ((com.jallebex.patient.order.model.OrderListModel) rows(list).getItem(0)).getOrderId());
	}

	@Test
	public void cancelAnOrderAfterConfirming() {
		loginReadyUser();
		OrderListActivity a = open(OrderListActivity.class, new Intent().putExtra("status", "05")).get();
		// The cancel is sent only after the dialog is accepted; the row then leaves the list and
		// the backend record's status becomes "40".
		click(waitRow(a, orderNo("DD20240501001")).findViewById(R.id.cancel_order));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> row(a, orderNo("DD20240501001")) == null);
		assertEquals(str(R.string.order_result_cancel_yes), ShadowToast.getTextOfLatestToast());
		assertEquals("40", State.str(state().find("orders", "orderId", "o1"), "appOrderStatusCode"));
	}

	@Test
	public void cancelRefusedByTheServerShowsItsMessageAndKeepsTheRow() {
		loginReadyUser();
		OrderListActivity a = open(OrderListActivity.class, new Intent().putExtra("status", "05")).get();
		View row = waitRow(a, orderNo("DD20240501001"));
		// 列表载入后订单在别处已被取消
		state().find("orders", "orderId", "o1").addProperty("appOrderStatusCode", "40");
		click(row.findViewById(R.id.cancel_order));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> "该订单不能取消".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(row(a, orderNo("DD20240501001")));
	}

	@Test
	public void twoCancelsConfirmedBeforeTheRepliesRemoveTheirOwnOrders() throws IOException {
		// 慢的网络：另一个后台替身，每个取消要 1 秒才回复
		BackendServer slow = new BackendServer().start(0);
		slow.route("YM03/userCancelOrder", c -> {
			LockSupport.parkNanos(1000000000L);
			return null;
		});
		System.setProperty(HttpUtils.SERVER_PROPERTY, slow.baseUrl());
		try {
			loginReadyUser();
			// Status "-1" opens the list; the all tab holds the three orders used below.
			View all = open(OrderListActivity.class, new Intent().putExtra("status", "-1")).get().findViewById(R.id.widget_tab_all);
			View o1 = waitRow(all, orderNo("DD20240501001"));
			View o2 = row(all, orderNo("DD20240420001"));
			// No settle runs between the two orders, so the second cancel is confirmed while the
			// first is still waiting for its reply.
			for (View order : new View[] {o1, o2}) {
				order.findViewById(R.id.cancel_order).performClick();
				clickPositive(ShadowAlertDialog.getLatestAlertDialog());
			}
			// Each reply must remove its own order: both cancelled rows go and the third order
			// stays.
			waitFor(() -> row(all, orderNo("DD20240501001")) == null && row(all, orderNo("DD20240420001")) == null);
			assertNotNull(row(all, orderNo("DD20240410001")));
		} finally {
			// The slow backend is stopped even when an assertion fails.
			slow.stop();
		}
	}

	// ---------------------------------------------------------------- 确认订单

	@Test
	public void confirmWithCardPointsAndShipTimeThenLeadToPoints() {
		// With a ratio of 0.01 the user's 2345 points are worth 23.45.
		loginReadyUser().setExchangeRatio(new BigDecimal("0.01")); // 首页已取过兑换比例
		state().readyUser().addProperty("userPoint", 2345);
		Activity a = open(OrderConfirmActivity.class, new Intent().putExtra("orderId", "o1")).get();
		waitFor(() -> "江苏省南京市玄武区中山路100号".equals(text(a, R.id.receiver_addr)) && text(a, R.id.point_txt).length() > 0);
		assertNotNull(row(a, "格华止 盐酸二甲双胍片"));
		assertEquals(money("81.60"), text(a, R.id.total_account));
		// 列表的件数、总价和 SKU 跟着全选
		ShoppingCartConfirmAdapter lines = (ShoppingCartConfirmAdapter) ((ListView) a.findViewById(R.id.order_items_list)).getAdapter();
		assertTrue(lines.isAllSelected());
		// With every line selected the adapter's total equals the shown 81.60.
		assertEquals(81.60f, lines.getTotalPrice(), 0.001f);
		// asked twice: the second answer still holds only the two selected SKUs
		lines.getSku();
		assertEquals(2, lines.getSku().size());
		// The special discount of 4.00 makes the payable 81.60 − 4.00 = 77.60 before points.
		assertEquals("-" + money("4.00"), text(a, R.id.special_account));
		// 可抵扣 77.60 − 41 = 36.60 元，积分只值 23.45 元：抵扣取整 23 元，用 2300 点
		assertEquals("2300", text(a, R.id.point_txt));
		assertEquals(money("77.60"), text(a, R.id.pay_account));
		click(a.findViewById(R.id.point_button));
		assertEquals("-" + money("23.00"), text(a, R.id.point_account));
		// Turning points on subtracts 23.00, so 77.60 − 23.00 = 54.60.
		assertEquals(money("54.60"), text(a, R.id.pay_account));
		// Card payment is what the backend later records as payMethod "02".
		click(a.findViewById(R.id.pay_card));

		click(a.findViewById(R.id.post_order));
		// Submit is refused until a ship time is chosen; the dialog's default gives a time ending
		// in 11点之前, which is sent as predictFreightTime.
		assertEquals(str(R.string.order_select_shiptime), ShadowToast.getTextOfLatestToast());
		click(a.findViewById(R.id.sendTime_contrl));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		String shipTime = text(a, R.id.sendTime);
		assertTrue(shipTime, shipTime.endsWith(" 11点之前"));
		click(a.findViewById(R.id.post_order));
		waitFor(() -> a.isFinishing());

		Intent done = nextStarted();
		assertEquals(OrderConfirmedActivity.class.getName(), done.getComponent().getClassName());
		JsonObject o1 = state().find("orders", "orderId", "o1");
		assertEquals("10", State.str(o1, "appOrderStatusCode"));
		assertEquals("02", State.str(o1, "payMethod"));
		assertEquals("a1", State.str(o1, "addressId"));
		assertEquals(shipTime, State.str(o1, "predictFreightTime"));
		// 2300 points are spent for 23.00, leaving 2345 − 2300 = 45.
		assertEquals(2300, State.num(o1, "consumePoint"));
		assertEquals(new BigDecimal("23.00"), State.dec(o1, "consumeAmount"));
		assertEquals(45, State.num(state().readyUser(), "userPoint"));
		// The amount paid goes to the confirmed screen, which shows it and opens the points list.
		assertEquals("54.60", done.getStringExtra("pointamount"));

		Activity confirmed = open(OrderConfirmedActivity.class, done).get();
		assertEquals("54.60", text(confirmed, R.id.point_amount));
		click(confirmed.findViewById(R.id.check_point));
		assertEquals(PointListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void confirmChecksAddressAndItemsPicksAddressAndCouponAndChangesQuantity() {
		// A ratio and limit of 0.07 make the 5000 points worth 5000 × 0.07 = 350.
		loginReadyUser().setExchangeRatio(new BigDecimal("0.07"));
		state().singleton("pointRatio").addProperty("exchangeRatioLimit", "0.07");
		state().readyUser().addProperty("userPoint", 5000);
		// Clearing isDefault leaves no address chosen, so the first submit asks for one.
		state().find("addresses", "idex", "a1").addProperty("isDefault", 0);
		// The order already has a ship time, so submitting does not stop to ask for one.
		state().find("orders", "orderId", "o1").addProperty("predictFreightTime", "2024-05-03 11:00~15:00");
		ActivityController<OrderConfirmActivity> c = open(OrderConfirmActivity.class, new Intent().putExtra("orderId", "o1"));
		Activity a = c.get();
		waitFor(() -> text(a, R.id.point_txt).length() > 0);
		// 积分值 350 元，超过可抵扣的 36.60 元：取整 36 元，按 0.07 的比例是 514 点（除不尽，取整点）
		assertEquals("514", text(a, R.id.point_txt));
		click(a.findViewById(R.id.post_order));
		assertEquals(str(R.string.order_select_address), ShadowToast.getTextOfLatestToast());

		// 地址从我的地址中选
		click(a.findViewById(R.id.logistics_container));
		Activity addresses = open(LogisticsActivity.class, nextStarted()).get();
		ListView list = waitList(addresses, 1);
		// Picking the first address closes the list; pause and resume bring the choice back into
		// the confirm screen.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertTrue(addresses.isFinishing());
		c.pause().resume();
		assertEquals("江苏省南京市玄武区中山路100号", text(a, R.id.receiver_addr));

		// 优惠券从可用的券中选
		click(a.findViewById(R.id.coupon_container));
		Activity coupons = open(MyCuponesActivity.class, nextStarted()).get();
		// Choosing the coupon closes the coupon list; after resume the 10.00 coupon makes the
		// payable 77.60 − 10.00 = 67.60.
		click(waitRow(coupons, "满50元可用").findViewById(R.id.select_mycheck_ctrl));
		assertTrue(coupons.isFinishing());
		c.pause().resume();
		assertEquals("-" + money("10.00"), text(a, R.id.coupons_account));
		assertEquals(money("67.60"), text(a, R.id.pay_account));

		// 改数量（不超过所订的）：显示的优惠券清掉，提交时也不再带它
		View line = row(a, "格华止 盐酸二甲双胍片");
		// The count reads 2 after the add and 1 after the decrease; the change clears the chosen
		// coupon, shows the choose-coupon text again, and brings the payable to 51.60.
		click(line.findViewById(R.id.add_count));
		assertEquals("2", text(line, R.id.count));
		click(line.findViewById(R.id.decrease_count));
		waitFor(() -> "1".equals(text(line, R.id.count)));
		assertEquals(str(R.string.order_select_cupon), text(a, R.id.coup_count));
		assertEquals(money("51.60"), text(a, R.id.pay_account));

		// Clearing select-all makes submit ask for a selection; selecting all again lets it
		// through.
		click(a.findViewById(R.id.checkAll));
		click(a.findViewById(R.id.post_order));
		assertEquals(str(R.string.need_select_drug), ShadowToast.getTextOfLatestToast());
		click(a.findViewById(R.id.checkAll));
		click(a.findViewById(R.id.post_order));
		waitFor(() -> a.isFinishing());

		JsonObject o1 = state().find("orders", "orderId", "o1");
		assertEquals("10", State.str(o1, "appOrderStatusCode"));
		assertEquals("01", State.str(o1, "payMethod"));
		assertEquals("a1", State.str(o1, "addressId"));
		// The second line is submitted with the changed amount 1 and an empty couponId, and coupon
		// cp1 stays unused.
		assertEquals(1, State.num(o1.getAsJsonArray("lines").get(1).getAsJsonObject(), "amount"));
		assertEquals("", State.str(o1, "couponId"));
		assertFalse(state().find("coupons", "id", "cp1").get("used").getAsBoolean());
		// 积分开关没开：不用积分
		assertEquals(0, State.num(o1, "consumePoint"));
		// The user's points stay at 5000.
		assertEquals(5000, State.num(state().readyUser(), "userPoint"));
	}

	// ---------------------------------------------------------------- 订单详情、评价

	@Test
	public void orderDetailsShowItemsStepsPaymentAmountsAndLeadToLogisticsAndPrescription() {
		loginReadyUser();
		// With payMethod "21" the screen shows 金融支付 and hides the coupon and point rows.
		state().find("orders", "orderId", "o2").addProperty("payMethod", "21");
		Activity a = open(OrderDetailViewActivity.class, new Intent().putExtra("orderId", "o2").putExtra("from", "order")).get();
		waitRow(a, "络活喜 苯磺酸氨氯地平片");
		assertNotNull(row(a, VITC));
		assertEquals(str(R.string.order_id_txt) + "DD20240420001", text(a, R.id.order_id_txt));
		// Each step text is its label, a newline, then its time; a step without a time ends right
		// after the newline.
		assertEquals("提交处方\n2024-04-20 08:00:00", text(a, R.id.order_state_time1));
		assertEquals("已收货\n", text(a, R.id.order_state_time4));
		assertEquals("江苏省南京市玄武区中山路100号", text(a, R.id.receiver_addr));
		assertEquals(money("73.00"), text(a, R.id.total_account));
		assertEquals(money("73.00"), text(a, R.id.pay_account));
		// 金融支付不用优惠券和积分
		assertEquals("金融支付", text(a, R.id.pay_txt));
		assertEquals(View.GONE, a.findViewById(R.id.coupon_container).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.point_container).getVisibility());

		// The logistics link opens CharityEventActivity titled logistic_txt, whose web view loads
		// a logistics route carrying the order id.
		click(a.findViewById(R.id.logist_txt));
		Intent logistics = nextStarted();
		assertEquals(CharityEventActivity.class.getName(), logistics.getComponent().getClassName());
		Activity page = open(CharityEventActivity.class, logistics).get();
		assertEquals(str(R.string.logistic_txt), text(page, R.id.title));
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/#/logistics?orderId=o2"));
		// The prescription link passes the order's prescription appId, here rx4.
		click(a.findViewById(R.id.view_prs));
		Intent rx = nextStarted();
		assertEquals(PrescriptionViewActivity.class.getName(), rx.getComponent().getClassName());
		assertEquals("rx4", rx.getStringExtra("appId"));
	}

	@Test
	public void aRecycledOrderLineShowsItsOwnCoverAndLabel() {
		// Two order lines, a and b, with image paths under State.HOST; only a gets a project short
		// name.
		List<OrderDetailModel> lines = new ArrayList<OrderDetailModel>();
		for (String name : new String[] {"a", "b"}) {
			OrderDetailModel line = new OrderDetailModel();
			line.setImagePath(State.HOST + "/images/line-" + name + ".png");
			line.setAmount(BigDecimal.ONE);
			lines.add(line);
		}
		lines.get(0).setProjectShortName("慢病");
		// The same recycling check runs against both order-line adapters.
		for (BaseAdapter adapter : new BaseAdapter[] {new OrderSubmitItemAdapter(context(), lines), new OrderMedicineAdapter(context(), lines, false)}) {
			ListView parent = new ListView(context());
			// Binding b once and waiting until its cover differs from the first bitmap means b's
			// image has arrived and is at hand for later binds.
			View b = adapter.getView(1, null, parent);
			Bitmap loading = cover(b);
			waitFor(() -> cover(b) != loading);
			// 行 View 先显示 b（已缓存），再给 a（下载中），又回到 b：a 的图不上 b 的行
			View row = adapter.getView(1, null, parent);
			adapter.getView(0, row, parent);
			// While bound to a, the row must not show b's bitmap.
			assertNotSame(cover(b), cover(row));
			adapter.getView(1, row, parent);
			// a 的第二次下载到了时，先开始的那次也到了
			View a = adapter.getView(0, null, parent);
			waitFor(() -> cover(a) != loading);
			// awaitTasks lets every pending load finish before the check, so any late result for a
			// would already have been applied to the reused row.
			awaitTasks();
			assertSame(cover(b), cover(row));
			// Line b has no short name, so the label a set must be hidden again after the row
			// returns to b.
			assertEquals(View.GONE, row.findViewById(R.id.projectShortName).getVisibility());
		}
	}

	@Test
	public void rateAReceivedOrder() {
		Intent intent = new Intent().putExtra("orderId", "o3").putExtra("ordNo", "DD20240410001").putExtra("statusN", "20");
		// 没有登录时评价项不载入：提交没有可交的
		Activity anonymous = open(OrderEvaluteActivity.class, intent).get();
		// Without a login nothing loads, so submitting does nothing and the screen stays open.
		click(anonymous.findViewById(R.id.buttonContent));
		assertFalse(anonymous.isFinishing());

		loginReadyUser();
		Activity a = open(OrderEvaluteActivity.class, intent).get();
		ListView rates = (ListView) a.findViewById(R.id.evalute_list);
		// Three rating rows are expected; they get 5, 4 and 3 stars in order.
		waitFor(() -> rates.getChildCount() == 3);
		for (int i = 0; i < 3; i++) {
			((RatingBar) rates.getChildAt(i).findViewById(R.id.evalute_rate)).setRating(5 - i);
		}
		click(a.findViewById(R.id.buttonContent));
		waitFor(() -> a.isFinishing());
		assertEquals(str(R.string.evalute_msg_success), ShadowToast.getTextOfLatestToast());

		JsonObject o3 = state().find("orders", "orderId", "o3");
		// After rating, the order's status becomes "30" and the reviews keep the row order, with
		// 服务态度 first.
		assertEquals("30", State.str(o3, "appOrderStatusCode"));
		JsonArray reviews = o3.getAsJsonArray("reviews");
		assertEquals("服务态度", State.str(reviews.get(0).getAsJsonObject(), "reviewIndexName"));
		for (int i = 0; i < 3; i++) {
			assertEquals(5 - i, State.num(reviews.get(i).getAsJsonObject(), "score"));
		}
		OrderListActivity list = open(OrderListActivity.class, new Intent().putExtra("status", "20")).get();
		// The evaluation tab for status "20" lists no orders once o3 has been rated.
		assertEquals(0, rows(waitList(list.findViewById(R.id.widget_tab_evalute), 0)).getCount());
	}

	// ---------------------------------------------------------------- helpers

	/** 购物车选中的件数和总价，如 "2 37.0" */
	private static String summary(View row) {
		// Reads the cart adapter behind the row's own list, so any visible cart row gives the
		// summary.
		ShoppingCartAdapter cart = (ShoppingCartAdapter) rows((ListView) row.getParent());
		return cart.getSelectedCount() + " " + cart.getTotalPrice();
	}

	/**
	 * Returns the bitmap of the row's product_cover, or null when its drawable is not a
	 * BitmapDrawable; the tests compare these bitmaps by identity.
	 */
	private static Bitmap cover(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.product_cover)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/**
	 * Expected amounts go through StringUtils.formatCurrencyForOrder instead of a hard-coded
	 * format, so they match whatever it produces.
	 */
	private static String money(String amount) {
		return StringUtils.formatCurrencyForOrder(new BigDecimal(amount));
	}

	/**
	 * Order rows are matched on the full text: the order_id_txt label followed by the number.
	 */
	private static String orderNo(String no) {
		return str(R.string.order_id_txt) + no;
	}

	/**
	 * Where nothing may run between two steps, as inside the synchronized blocks, tests call
	 * performClick directly; elsewhere click adds settle(300).
	 */
	private static void click(View v) {
		v.performClick();
		settle(300);
	}

	private static boolean checked(Activity a, int id) {
		return checked(a.getWindow().getDecorView(), id);
	}

	/**
	 * The view with this id must be a CompoundButton, otherwise the cast throws.
	 */
	private static boolean checked(View root, int id) {
		return ((android.widget.CompoundButton) root.findViewById(id)).isChecked();
	}

	/**
	 * Searches only the ready user's cart records; 0 means no record for the sku, which the tests
	 * use to check deletion and ordering.
	 */
	private static int cartQuantity(String sku) {
		for (JsonObject item : state().mine("cart", state().readyUserId())) {
			if (sku.equals(State.str(item, "sku"))) {
				return State.num(item, "quantity");
			}
		}
		return 0;
	}

	private static JsonObject last(List<JsonObject> records) {
		// Newest is taken as the last record; an empty list throws IndexOutOfBoundsException.
		return records.get(records.size() - 1);
	}

	/** 显示着这段文字的列表行（ListView 的子 View），没有时为 null */
	private static View row(Activity a, String shown) {
		return row(a.getWindow().getDecorView(), shown);
	}

	private static View row(View v, String shown) {
		// Depth-first search in child order for a visible TextView whose whole text equals shown;
		// from it, climbs to the ancestor that is a direct child of a ListView. A match outside
		// any ListView yields null for that branch, and the search goes on with the next sibling.
		if (v instanceof TextView && v.isShown() && shown.equals(((TextView) v).getText().toString())) {
			View child = v;
			while (child.getParent() instanceof View && !(child.getParent() instanceof ListView)) {
				child = (View) child.getParent();
			}
			return child.getParent() instanceof ListView ? child : null;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = row(((ViewGroup) v).getChildAt(i), shown);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View waitRow(Activity a, String shown) {
		return waitRow(a.getWindow().getDecorView(), shown);
	}

	private static View waitRow(View root, String shown) {
		// Polls until a row appears, then searches again to return it.
		waitFor(() -> row(root, shown) != null);
		return row(root, shown);
	}

	/** 等到界面上显示着的第一个 PullToRefresh 列表载入了至少 n 行 */
	private static ListView waitList(Activity a, int n) {
		return waitList(a.getWindow().getDecorView(), n);
	}

	private static ListView waitList(View root, int n) {
		List<ListView> found = new ArrayList<ListView>();
		waitFor(() -> {
			// found is cleared on each poll so it holds only the lists shown right now; the first
			// shown PullToRefreshListView with an adapter and at least n rows is returned.
			found.clear();
			lists(root, found);
			ListView lv = found.isEmpty() ? null : found.get(0);
			return lv != null && lv.getAdapter() != null
					&& rows(lv).getCount() >= n;
		});
		return found.get(0);
	}

	private static void lists(View v, List<ListView> into) {
		// Collects the inner ListView of each shown PullToRefreshListView in tree order; a shown
		// one is not searched further, while a hidden one is walked like any other group but adds
		// nothing itself.
		if (v instanceof PullToRefreshListView && v.isShown()) {
			into.add(((PullToRefreshListView) v).getRefreshableView());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				lists(((ViewGroup) v).getChildAt(i), into);
			}
		}
	}
}
