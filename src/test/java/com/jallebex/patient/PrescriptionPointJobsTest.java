/*
 * Drives the prescription screens (status tabs, cancelling a waiting prescription, the pharmacist
 * view of a locked one, the image popup, the detail of a checked one) and the points list through
 * Robolectric. Each test edits the backend seed through state(), logs in with loginReadyUser() and
 * then works the screens as a user would. Replies arrive asynchronously, so most checks first keep
 * the list's current adapter and then waitFor a different one: the tests rely on every page reply
 * setting a new adapter, even an empty one. The private helpers at the end open the tab screen
 * with a status extra, find a tab's list by its fragment tag, and scroll a ListView until a data
 * index has a live row view.
 */
package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.backend.BackendServer;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.order.activity.OrderConfirmActivity;
import com.jallebex.patient.order.activity.OrderDetailViewActivity;
import com.jallebex.patient.order.activity.OrderLockingActivity;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.order.model.LineItem2;
import com.jallebex.patient.order.model.OrderConfirmParam;
import com.jallebex.patient.point.activity.PointListActivity;
import com.jallebex.patient.point.data.PointService;
import com.jallebex.patient.prescription.activity.PrescriptionActivity;
import com.jallebex.patient.prescription.activity.PrescriptionViewActivity;
import com.jallebex.patient.prescription.fragments.PrescriptionFragment;
import com.jallebex.patient.prescription.model.PrsAppModel;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/**
 * 处方与积分：我的处方（按状态分页）、取消待审处方、审方药师、处方图片、已审处方与详情、我的积分。
 */
public class PrescriptionPointJobsTest extends AppTestBase {

	/**
	 * Pages the checked tab to its end, checks that an empty page keeps the rows, checks that a
	 * resume starts again at page 1, then looks at the other three tabs.
	 */
	@Test
	public void myPrescriptionsByStatusTabPagedByPulling() {
		loginReadyUser();
		// 11 more checked prescriptions, older than the seed's: 13 checked in all, 10 a page;
		// the last four wait for their order to be confirmed (order o1 is still 05)
		for (int i = 0; i < 11; i++) {
			// Copies 0 to 6 take rx4, whose order is confirmed, and copies 7 to 10 take rx3, whose
			// order is not. The last four rows therefore still offer to confirm.
			JsonObject p = state().find("prescriptions", "appId", i < 7 ? "rx4" : "rx3").deepCopy();
			p.addProperty("appId", "rxp" + i);
			// 20 - i runs from 20 down to 10, so the day always has two digits and rxp0 is the
			// newest copy and rxp10 the oldest.
			p.addProperty("createTime", "2024-03-" + (20 - i) + " 08:00:00");
			state().list("prescriptions").add(p);
		}
		ActivityController<PrescriptionActivity> c = openPrescriptions("1");
		PrescriptionActivity activity = c.get();
		ListView checked = list(activity, "1");
		// 2 seeds plus 11 copies make 13 checked prescriptions, and the first page holds 10 of
		// them.
		assertEquals(10, rows(checked).getCount());
		assertEquals("rx3", appId(checked, 0));
		// The checked tab labels its time as the check time, not the submit time.
		assertEquals("审核时间：2024-05-01 10:20:00", text(row(checked, 0), R.id.prescription_sub_time));

		// pulling loads page 2 after page 1
		Adapter before = rows(checked);
		pull(checked);
		// The page arrives on a background task, so the test waits for the adapter to be replaced
		// rather than polling the count.
		waitFor(() -> rows(checked) != before);
		assertEquals(13, rows(checked).getCount());
		assertEquals("rx3", appId(checked, 0));
		// 10 + 3 = 13 rows, with the oldest copy, rxp10, last at index 12.
		assertEquals("rxp10", appId(checked, 12));
		// scrolling down reuses row views of confirmed orders: an unconfirmed one still offers to confirm
		assertEquals(View.GONE, row(checked, 1).findViewById(R.id.prescription_check).getVisibility());
		assertEquals(View.VISIBLE, row(checked, 10).findViewById(R.id.prescription_check).getVisibility());

		// an empty page says so and keeps what is shown
		Adapter full = rows(checked);
		pull(checked);
		// Even the empty third page replaces the adapter, which gives the test something to wait
		// for.
		waitFor(() -> rows(checked) != full);
		assertEquals(context().getString(R.string.tips_no_more), ShadowToast.getTextOfLatestToast());
		assertEquals(13, rows(checked).getCount());

		// back from a row after paging: the list starts again at page 1
		Adapter paged = rows(checked);
		// Pausing and resuming stands in for coming back from a row's detail screen.
		c.pause().resume();
		waitFor(() -> rows(checked) != paged);
		assertEquals(10, rows(checked).getCount());
		assertEquals("rx3", appId(checked, 0));

		// the other tabs: waiting, refused, all
		tab(activity, 0);
		ListView waiting = list(activity, "0");
		assertEquals(2, rows(waiting).getCount());
		assertEquals("提交时间：2024-05-07 15:10:00", text(row(waiting, 0), R.id.prescription_sub_time));
		tab(activity, 2);
		ListView refused = list(activity, "2");
		assertEquals(1, rows(refused).getCount());
		assertEquals("处方图片不清晰，请重新拍照上传", text(row(refused, 0), R.id.prescription_reject_reason));
		tab(activity, 3);
		ListView all = list(activity, "-1");
		assertEquals(10, rows(all).getCount());
		// The all tab puts rx2 first, because it has the latest submit time of the seeds.
		assertEquals("rx2", appId(all, 0));
	}

	/**
	 * Cancels rx2 through its confirm dialog and checks that the locked rx1 can only produce a
	 * notice.
	 */
	@Test
	public void cancelWaitingPrescriptionAfterConfirmingButNotALockedOne() {
		loginReadyUser();
		ListView waiting = list(openPrescriptions("0").get(), "0");
		assertEquals("rx1", appId(waiting, 1));

		// rx1 is locked by a pharmacist: no dialog, a notice
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		row(waiting, 1).findViewById(R.id.prescription_check).performClick();
		assertEquals(context().getString(R.string.examine_sub_lock), ShadowToast.getTextOfLatestToast());
		assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());

		row(waiting, 0).findViewById(R.id.prescription_check).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context().getString(R.string.prescription_confirm), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast only appears after the backend replies. Only then are the shrunken list and
		// the backend checked: rx2 is gone, rx1 is kept.
		waitFor(() -> context().getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(waiting).getCount());
		assertEquals("rx1", appId(waiting, 0));
		assertNull(state().find("prescriptions", "appId", "rx2"));
		assertNotNull(state().find("prescriptions", "appId", "rx1"));
	}

	/**
	 * Opens the lock screen of rx1 from its wait area and reads the pharmacist shown there.
	 */
	@Test
	public void seeThePharmacistCheckingAWaitingPrescription() {
		loginReadyUser();
		PrescriptionActivity activity = openPrescriptions("0").get();
		ListView waiting = list(activity, "0");
		row(waiting, 1).findViewById(R.id.prescription_wait_area).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderLockingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("rx1", started.getStringExtra("appId"));

		// The screen is built from the recorded intent, so it gets the same appId extra the list
		// sent.
		OrderLockingActivity locking = Robolectric.buildActivity(OrderLockingActivity.class, started).setup().get();
		View photo = locking.findViewById(R.id.examine_doc_img);
		// The photo loads asynchronously, and the checks wait until it has set a background. The
		// view's tag keeps the image URL it loaded.
		waitFor(() -> photo.getBackground() != null);
		assertEquals("药师编号： YS3201001", text(locking, R.id.depart_name));
		assertEquals("执业药师： 王芳", text(locking, R.id.examine_doc_name));
		assertEquals(State.HOST + "/images/pharmacist1.png", photo.getTag());

		locking.findViewById(R.id.examine_ing_layout).performClick();
		// Tapping the checking area only closes the screen.
		assertTrue(locking.isFinishing());
	}

	/**
	 * Tapping the second of rx1's two thumbnails opens a popup pager at that image, and tapping a
	 * page closes it.
	 */
	@Test
	public void lookAtAPrescriptionsImagesInThePopupPager() {
		loginReadyUser();
		ListView waiting = list(openPrescriptions("0").get(), "0");
		ViewGroup images = (ViewGroup) row(waiting, 1).findViewById(R.id.prescription_container);
		assertEquals(2, images.getChildCount());
		images.getChildAt(1).findViewById(R.id.prescription_imag).performClick();

		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		// the popup's layout: a FrameLayout holding the ViewPager
		ViewPager pager = (ViewPager) ((ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		waitFor(() -> {
			// The newest child the pager made is taken as the page whose bitmap has loaded.
			View page = pager.getChildCount() > 0 ? pager.getChildAt(pager.getChildCount() - 1) : null;
			return page instanceof ImageView && ((ImageView) page).getDrawable() != null;
		});
		pager.getChildAt(0).performClick();
		assertFalse(popup.isShowing());
	}

	/**
	 * Routes of checked rows to order confirm, order view and prescription detail, then the
	 * detail's fields, progress steps and confirm button for rx3.
	 */
	@Test
	public void checkedPrescriptionConfirmOrViewItsOrderAndItsDetail() {
		loginReadyUser();
		PrescriptionActivity activity = openPrescriptions("1").get();
		ListView checked = list(activity, "1");
		// rx3: its order o1 waits for confirming; rx4: order o2 is confirmed
		View toConfirm = row(checked, 0);
		// Each row shows only one of its two buttons: rx3 offers to confirm, and rx4 only offers
		// to view its order.
		assertEquals(View.GONE, toConfirm.findViewById(R.id.order_check).getVisibility());
		toConfirm.findViewById(R.id.prescription_check).performClick();
		Intent confirm = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals("o1", confirm.getStringExtra("orderId"));
		View confirmed = row(checked, 1);
		assertEquals(View.GONE, confirmed.findViewById(R.id.prescription_check).getVisibility());
		confirmed.findViewById(R.id.order_check).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderDetailViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("o2", view.getStringExtra("orderId"));
		// The order view is told it was opened from a prescription through the "from" extra.
		assertEquals("prescription", view.getStringExtra("from"));

		toConfirm.findViewById(R.id.prescription_wait_area).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals("rx3", detail.getStringExtra("appId"));
		// on a device the running task's top is this screen when it resumes
		setRunningTask(PrescriptionViewActivity.class);
		PrescriptionViewActivity screen = Robolectric.buildActivity(PrescriptionViewActivity.class, detail).setup().get();
		LinearLayout steps = (LinearLayout) screen.findViewById(R.id.send_process_content);
		// The detail loads asynchronously, and the progress steps are filled in with it, so a
		// non-empty step layout means the fields are set.
		waitFor(() -> steps.getChildCount() > 0);
		assertEquals("处方号：CF20240501001", text(screen, R.id.order_id_txt));
		assertEquals("张晓明", text(screen, R.id.patient_name));
		assertEquals("性别：男", text(screen, R.id.patient_sex));
		assertEquals("南京市第一医院", text(screen, R.id.hosptial_name));
		assertEquals("内科", text(screen, R.id.department_name));
		assertEquals("陈建国", text(screen, R.id.doctor_name));
		assertEquals("上呼吸道感染；2型糖尿病", text(screen, R.id.diagnosis_result));
		assertEquals("王芳", text(screen, R.id.examine_dortor));
		assertEquals("YS3201001", text(screen, R.id.id_card_num));
		assertEquals("2024-05-01 10:20:00", text(screen, R.id.examine_time));
		assertEquals("审核通过", text(screen, R.id.examine_result));
		ViewPager recipe = (ViewPager) screen.findViewById(R.id.recipe_img);
		assertEquals(1, recipe.getAdapter().getCount());
		waitFor(() -> recipe.getChildCount() == 1 && recipe.getChildAt(0).findViewById(R.id.banner_image).getBackground() != null);
		ListView medicines = (ListView) screen.findViewById(R.id.prescription_items_list);
		assertEquals(2, medicines.getAdapter().getCount());
		// progress: submitted and checked are done, confirming and paying not yet
		assertEquals("提交处方\n2024-05-01 09:00:00", text(steps, R.id.order_state_time1));
		assertEquals("药师审核\n2024-05-01 10:20:00", text(steps, R.id.order_state_time2));
		assertEquals("确认订单\n", text(steps, R.id.order_state_time3));
		// Finished steps are drawn in orange, and the first unfinished one is not.
		int orange = screen.getResources().getColor(R.color.orange);
		assertEquals(orange, ((TextView) steps.findViewById(R.id.order_state_time2)).getCurrentTextColor());
		assertTrue(orange != ((TextView) steps.findViewById(R.id.order_state_time3)).getCurrentTextColor());

		assertEquals(View.GONE, screen.findViewById(R.id.view_order).getVisibility());
		screen.findViewById(R.id.check_order).performClick();
		// The start is read from the application's shadow, not from the activity's.
		Intent fromDetail = shadowOf(screen.getApplication()).getNextStartedActivity();
		assertEquals(OrderConfirmActivity.class.getName(), fromDetail.getComponent().getClassName());
		assertEquals("o1", fromDetail.getStringExtra("orderId"));
	}

	/**
	 * Confirms two cancels from the all tab in a row, without waiting between them, and checks
	 * that each removes exactly its own row.
	 */
	@Test
	public void cancelTwoWaitingPrescriptionsFromAllBeforeEitherReplyComes() {
		// Clearing isChecking unlocks rx1, so its cancel button opens the dialog like rx2's does.
		state().find("prescriptions", "appId", "rx1").addProperty("isChecking", 0);
		loginReadyUser();
		ListView all = list(openPrescriptions("-1").get(), "-1");
		assertEquals("rx2|rx1", appId(all, 0) + "|" + appId(all, 1));
		// Both taps happen before either reply, so the second cancel starts while the first is
		// still in flight.
		for (int i = 0; i < 2; i++) {
			row(all, i).findViewById(R.id.prescription_check).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		waitFor(() -> state().find("prescriptions", "appId", "rx1") == null && state().find("prescriptions", "appId", "rx2") == null);
		// The backend has already removed both, and awaitTasks lets the two list callbacks finish
		// before the rows are counted.
		awaitTasks();
		// The all tab starts with five seeds, and removing rx2 and rx1 once each leaves 3, with
		// rx3 on top.
		assertEquals(3, rows(all).getCount());
		assertEquals("rx3", appId(all, 0));
	}

	/**
	 * A row view whose picture is still loading and which is then bound to a prescription without
	 * images must end up with the default image and no tap handler.
	 */
	@Test
	public void rowsReboundToPrescriptionsWithoutImagesShowNoOtherImage() {
		// checked and refused: seven without images, then one whose picture the list has not loaded yet
		for (String id : new String[] {"rx4", "rx5"}) {
			// Eight copies per seed: copies 0 to 6 get an empty image list, and copy 7 keeps its
			// image under a new path.
			for (int i = 0; i < 8; i++) {
				JsonObject p = state().find("prescriptions", "appId", id).deepCopy();
				p.addProperty("appId", id + i);
				// 9 - i runs from 9 down to 2, so the day keeps one digit after the fixed "0", and
				// copy 7 is the oldest and last row.
				p.addProperty("createTime", "2024-02-0" + (9 - i) + " 08:00:00");
				if (i < 7) {
					p.add("imageModels", new JsonArray());
				} else {
					// System.nanoTime makes the path new on every run, so the picture has to be
					// fetched and cannot already be in a cache.
					p.getAsJsonArray("imageModels").get(0).getAsJsonObject().addProperty("imagePath", State.img("/images/" + id + System.nanoTime() + ".png"));
				}
				state().list("prescriptions").add(p);
			}
		}
		loginReadyUser();
		PrescriptionActivity activity = openPrescriptions("1").get();
		for (String status : new String[] {"1", "2"}) {
			// For statuses "1" and "2" the tab index equals the status.
			tab(activity, Integer.parseInt(status));
			ListView list = list(activity, status);
			// scrolling fast: the row view of that last one comes back for one without images
			// before its picture has come
			View row = rows(list).getView(rows(list).getCount() - 1, null, list);
			rows(list).getView(rows(list).getCount() - 2, row, list);
			// settle gives the late picture time to arrive before the view is checked.
			settle(1000);
			ImageView image = row.findViewById(R.id.prescription_imag);
			assertFalse(image.hasOnClickListeners());
			assertEquals(R.drawable.product_default, shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	/**
	 * A refused tab fragment is attached and removed at once, so its empty first page arrives
	 * after it has left.
	 */
	@Test
	public void leavingThePrescriptionsBeforeAnEmptyPageComesCrashesNothing() {
		// Without rx5 the refused status has no prescriptions, so the reply is an empty page.
		state().list("prescriptions").remove(state().find("prescriptions", "appId", "rx5"));
		loginReadyUser();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PrescriptionFragment refused = new PrescriptionFragment();
		Bundle args = new Bundle();
		args.putString("status", "2");
		refused.setArguments(args);
		// commitNow runs each transaction at once, so the fragment's load has started before the
		// remove.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, refused).commitNow();
		host.getFragmentManager().beginTransaction().remove(refused).commitNow();
		// The reply is handled after the fragment is detached, and the test passes if nothing
		// throws on the way.
		awaitTasks();
		assertFalse(refused.isAdded());
	}

	/**
	 * After the order of rx3 changes while the detail is paused, the resumed detail swaps its
	 * confirm button for the view-order button.
	 */
	@Test
	public void thePrescriptionShownAgainAfterConfirmingItsOrderOffersToViewTheOrder() {
		loginReadyUser();
		// on a device the running task's top is this screen when it resumes
		setRunningTask(PrescriptionViewActivity.class);
		ActivityController<PrescriptionViewActivity> c = open(PrescriptionViewActivity.class,
				new Intent(context(), PrescriptionViewActivity.class).putExtra("appId", "rx3"));
		PrescriptionViewActivity screen = c.get();
		waitFor(() -> screen.findViewById(R.id.check_order).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.check_order).performClick();
		assertStarted(OrderConfirmActivity.class);
		c.pause();
		// The order's status code is changed in the backend while the screen is paused, so only a
		// reload on resume can show it.
		state().find("orders", "orderId", "o1").addProperty("appOrderStatusCode", "10");
		c.resume();
		waitFor(() -> screen.findViewById(R.id.view_order).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.check_order).getVisibility());
	}

	/**
	 * With three images, moving the pager to its last page and back drops and remakes page 0, and
	 * tapping that page opens a zoom dialog.
	 */
	@Test
	public void prescriptionImagePagesAreKeptOnceAndOneTapZooms() {
		JsonArray images = state().find("prescriptions", "appId", "rx3").getAsJsonArray("imageModels");
		// Two copies of rx3's one image give the pager three pages.
		images.add(images.get(0).deepCopy());
		images.add(images.get(0).deepCopy());
		loginReadyUser();
		setRunningTask(PrescriptionViewActivity.class);
		PrescriptionViewActivity screen = open(PrescriptionViewActivity.class,
				new Intent(context(), PrescriptionViewActivity.class).putExtra("appId", "rx3")).get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.recipe_img);
		// With the pager at page 0, only it and its neighbour exist, which makes 2 children.
		waitFor(() -> pager.getChildCount() == 2);
		// swiping to the last page and back: the page out of reach is taken down and made again
		pager.setCurrentItem(2, false);
		idle();
		pager.setCurrentItem(0, false);
		idle();
		// Page 0 was taken down while page 2 was current, and coming back makes it once more, so
		// there are again just two children and no duplicate.
		assertEquals(2, pager.getChildCount());
		Dialog before = ShadowDialog.getLatestDialog();
		pager.getChildAt(0).performClick();
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Builds point history from an order confirmation and ten old records, then checks the points
	 * list's totals, pages, filters, rules link and recovery from bad replies.
	 */
	@Test
	public void pointsWithHistoryFiltersPagesAndRules() throws Exception {
		loginReadyUser();
		// confirming order o1 with 200 points adds an out record
		LineItem2 line = new LineItem2();
		line.setOrderNo("o1");
		line.setId("od1");
		line.setAmount(2);
		// The callback runs on another path, so the reply is kept in a one-element array that the
		// lambda can read.
		final ReturnData[] reply = new ReturnData[1];
		new OrderService(context(), Object.class).confirmOrder(new OrderConfirmParam("", Collections.singletonList(line), "a1", "1", "01", "", "", "o1", "25.60", "200"),
				new TaskCallBack<ReturnData>() {
					@Override
					public void callback(ReturnData t) {
						reply[0] = t;
					}
				});
		waitFor(() -> reply[0] != null);
		// The reply's message becomes the assertion text, so a failure shows why the confirmation
		// was refused.
		assertTrue(reply[0].getMsg(), reply[0].isOk());
		// ten older records of income, to make a second page
		for (int i = 0; i < 10; i++) {
			JsonObject r = state().find("pointRecords", "pointBalanceId", "pt1").deepCopy();
			r.addProperty("pointBalanceId", "old" + i);
			// 20 - i keeps a two-digit day, and every copy is older than the seed records.
			r.addProperty("consumeTime", "2023-12-" + (20 - i) + " 10:00:00");
			r.addProperty("pointValue", 10);
			state().list("pointRecords").add(r);
		}

		PointListActivity activity = Robolectric.buildActivity(PointListActivity.class,
				new Intent(context(), PointListActivity.class).putExtra("status", "")).setup().get();
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.point_list)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null);
		// The balance is shown with a thousands separator.
		assertEquals("我的积分:1,000", text(activity, R.id.userpoint));
		// Used points are 300: the 200 taken by the confirmation plus the seed's 100 outgoing
		// record.
		assertEquals("已用积分:300", text(activity, R.id.consumePoint));
		assertEquals(10, rows(list).getCount());
		View newest = row(list, 0);
		assertEquals("积分抵扣", text(newest, R.id.consumeItem));
		assertEquals("订单号:DD20240501001", text(newest, R.id.voucherNo));
		assertEquals("-200", text(newest, R.id.pointValue));

		Adapter before = rows(list);
		pull(list);
		waitFor(() -> rows(list) != before);
		// 10 copies, 3 seed records and 1 new record make 14, and page 2 adds the last 4.
		assertEquals(14, rows(list).getCount());

		// the out filter starts again at page 1
		activity.findViewById(R.id.out_point).performClick();
		// Only two records are outgoing, the new -200 and the seed -100. The filter shows its
		// marker and starts again from page 1.
		waitFor(() -> rows(list).getCount() == 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.out_txt).getVisibility());
		assertEquals("-100", text(row(list, 1), R.id.pointValue));
		activity.findViewById(R.id.in_point).performClick();
		// Incoming records are the 10 copies plus 2 seeds, 12 in all, and page 1 shows 10.
		waitFor(() -> rows(list).getCount() == 10);
		assertEquals("购药返积分", text(row(list, 0), R.id.consumeItem));

		// the rules page; the list stays as it is
		activity.findViewById(R.id.point_rule).performClick();
		Intent rules = shadowOf(activity).getNextStartedActivity();
		assertEquals(CharityEventActivity.class.getName(), rules.getComponent().getClassName());
		assertEquals(context().getString(R.string.point_rule), rules.getStringExtra("title"));
		assertEquals(PointService.POINT_RULE, rules.getStringExtra("link_url"));
		// A relayout after the rules tap must not refill or reset the filtered list.
		list.requestLayout();
		idle();
		assertEquals(10, rows(list).getCount());
		assertEquals("购药返积分", text(row(list, 0), R.id.consumeItem));

		// a reply without the list (an empty object), or none at all: the pull ends, the page stays
		PullToRefreshListView points = (PullToRefreshListView) activity.findViewById(R.id.point_list);
		// Port 0 lets the server take any free port. Its list route answers with an object that
		// has no list at all.
		BackendServer empty = new BackendServer().start(0);
		empty.route("YM01/queryUserPointBalanceList", c -> new JsonObject());
		// The second address is one nothing listens on, so that pull fails to connect.
		for (String server : new String[] {empty.baseUrl(), "http://127.0.0.1:1"}) {
			System.setProperty(HttpUtils.SERVER_PROPERTY, server);
			pull(list);
			// In both cases the pull has to end. The extra idle lets any late handler run before
			// the server changes.
			waitFor(() -> !points.isRefreshing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		empty.stop();
		System.setProperty(HttpUtils.SERVER_PROPERTY, backend().baseUrl());
		// the other stand-in knew no user and sent back an empty token, which the app stored
		loginReadyUser();
		Adapter in = rows(list);
		pull(list);
		waitFor(() -> rows(list) != in);
		// The failed pulls did not advance the page: pulling now adds the 2 incoming records left
		// after page 1, which makes 12.
		assertEquals(12, rows(list).getCount());
	}

	// ---------------------------------------------------------------- helpers

	private static ActivityController<PrescriptionActivity> openPrescriptions(String status) {
		// The status extra picks the tab the screen opens on.
		return open(PrescriptionActivity.class, new Intent(context(), PrescriptionActivity.class).putExtra("status", status));
	}

	/** The list of the tab's fragment, once its first page is shown. */
	private static ListView list(Activity activity, String status) {
		// idle lets the tab fragments attach before they are looked up.
		idle();
		// Each tab's fragment is tagged "tab" plus its status, for example "tab-1" for the all
		// tab.
		View view = activity.getFragmentManager().findFragmentByTag("tab" + status).getView();
		ListView list = ((PullToRefreshListView) view.findViewById(R.id.prs_list)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Selects a tab by index, so the caller must map index 3 to status "-1" itself.
	 */
	private static void tab(Activity activity, int index) {
		// Robolectric's TabHost draws no indicators to tap: select the tab as a tap does
		((TabHost) activity.findViewById(R.id.mytab)).setCurrentTab(index);
	}

	/**
	 * Items of the prescription adapters are PrsAppModel.
	 */
	private static String appId(ListView list, int index) {
		return ((PrsAppModel) rows(list).getItem(index)).getAppId();
	}

	/** The row view shown for a data index, scrolling the list to it as a finger does. */
	private static View row(ListView list, int index) {
		// The pull-to-refresh list puts header views before the data, so a data index has to be
		// shifted by them to become a list position.
		int position = index + list.getHeaderViewsCount();
		while (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			// The list scrolls 100 pixels at a time toward the position, idling after each step so
			// the list lays out again, until the row is on screen.
			list.scrollListBy(position < list.getFirstVisiblePosition() ? -100 : 100);
			idle();
		}
		// Children are counted from the first visible position, so the row view is a live,
		// possibly reused view.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
