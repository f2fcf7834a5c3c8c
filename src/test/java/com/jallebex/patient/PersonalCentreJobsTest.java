package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.box.activity.MyMedicineBoxActivity;
import com.jallebex.patient.common.model.LogisticTransferData;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.home.activity.NewsListActivity;
import com.jallebex.patient.order.activity.OrderDetailViewActivity;
import com.jallebex.patient.order.activity.OrderListActivity;
import com.jallebex.patient.personal.activity.AuthenticationEditActivity;
import com.jallebex.patient.personal.activity.AuthenticationInfoActivity;
import com.jallebex.patient.personal.activity.AuthenticationWaitActivity;
import com.jallebex.patient.personal.activity.CaptureActivity;
import com.jallebex.patient.personal.activity.CompleteInfoActivity;
import com.jallebex.patient.personal.activity.FinanceListActivity;
import com.jallebex.patient.personal.activity.InsiderActivity;
import com.jallebex.patient.personal.activity.InstallActivity;
import com.jallebex.patient.personal.activity.LogisticsActivity;
import com.jallebex.patient.personal.activity.MyCuponesActivity;
import com.jallebex.patient.personal.activity.MyCuponesConvertActivity;
import com.jallebex.patient.personal.activity.PositionActivity;
import com.jallebex.patient.personal.activity.ShareCuponseActivity;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.fragments.ShareCuponesFragment;
import com.jallebex.patient.point.activity.PointListActivity;
import com.jallebex.patient.prescription.activity.PrescriptionActivity;
import com.jallebex.patient.ui.WheelView;
import com.jallebex.patient.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 个人中心的工作：我的页、资料、实名认证、金融、会员卡、优惠券、兑换、邀请码、收货地址、城市。
 * 每个测试从界面操作，对照后台替身的状态。
 */
public class PersonalCentreJobsTest extends AppTestBase {

	// ---------------------------------------------------------------- 我的页

	@Test
	public void meShowsTheProfileAndOpensEachEntry() {
		// Logging in comes first because me waits until the Me tab shows this user's display name
		// from state.
		loginReadyUser();
		Activity main = me().get();
		// The expected value lists each view's text in the order of the ids, separated by "|"; the
		// amounts carry the grouping commas and currency sign the screen adds.
		assertEquals("已认证|NO:8800 1234|金卡会员|¥3,200.00|1,200", text(main, R.id.user_validate_img, R.id.usercode_txt,
				R.id.level_txt, R.id.my_fin_txt, R.id.my_point_total_txt));
		// 待审处方 2、待确认 1、待付款 1、待评价 1、可用券 3、未读消息 2
		assertEquals("2|1|1|1|3|2", text(main, R.id.pending_prescription_num, R.id.confirm_prescription_num,
				R.id.pay_prescription_num, R.id.judge_order_num, R.id.my_couponse_total_txt, R.id.my_message_total_txt));
		// The pending-review count must also be visible, not only filled in.
		assertEquals(View.VISIBLE, main.findViewById(R.id.judge_order_num).getVisibility());

		// 会员码的二维码弹窗
		main.findViewById(R.id.pop_zxing).performClick();
		// The QR popup is read through the application shadow's latest popup window; cancel closes
		// it before the entry loop clicks anything.
		View pop = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
		assertNotNull(((ImageView) pop.findViewById(R.id.code_img)).getDrawable());
		pop.findViewById(R.id.cancel).performClick();

		// Each row holds the clicked view id, the activity class it must start, the extra key to
		// check (null when none is checked) and that extra's expected value.
		Object[][] entries = {
				{R.id.personal_point_controller, PointListActivity.class, "status", ""},
				{R.id.personal_pending_prescription, PrescriptionActivity.class, "status", "0"},
				{R.id.personal_pres_controller, PrescriptionActivity.class, "status", "-1"},
				{R.id.personal_confirm_prescription, OrderListActivity.class, "status", "05"},
				{R.id.personal_pay_prescription, OrderListActivity.class, "status", "10"},
				{R.id.personal_judge_order, OrderListActivity.class, "status", "20"},
				{R.id.personal_order_controller, OrderListActivity.class, "status", "-1"},
				{R.id.presonal_location_text, PositionActivity.class, "cityName", "南京市"},
				{R.id.personal_user_image, CompleteInfoActivity.class, null, null},
				{R.id.presonal_set, InstallActivity.class, null, null},
				{R.id.finance_controller, FinanceListActivity.class, null, null},
				{R.id.personal_charity_controller, CharityEventActivity.class, "title", main.getString(R.string.charity_txt)},
				{R.id.personal_coupons_controller, MyCuponesActivity.class, "action", "action_see"},
				{R.id.personal_box_controller, MyMedicineBoxActivity.class, null, null},
				{R.id.personal_message_controller, NewsListActivity.class, null, null},
				{R.id.personal_address_controller, LogisticsActivity.class, "isSelect", "0"},
				{R.id.personal_realname_controller, AuthenticationInfoActivity.class, null, null},
				{R.id.personal_share_controller, ShareCuponseActivity.class, null, null}};
		for (Object[] e : entries) {
			main.findViewById((Integer) e[0]).performClick();
			// getNextStartedActivity hands out started intents in order, so each click's intent is
			// read before the next click; a click that started nothing gives null and fails at
			// getComponent.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), started.getComponent().getClassName());
			if (e[2] != null) {
				assertEquals(e[3], started.getStringExtra((String) e[2]));
			}
			// Two targets carry a second extra: the address list is opened with flag
			// AddressListFragment, and the charity page URL must hold the session token.
			if (e[1] == LogisticsActivity.class) {
				assertEquals("AddressListFragment", started.getStringExtra("flag"));
			} else if (e[1] == CharityEventActivity.class) {
				assertTrue(started.getStringExtra("link_url").contains("token=tk"));
			}
		}
	}

	// ---------------------------------------------------------------- 完善资料

	@Test
	public void editProfileWithCameraPortraitThenMeShowsTheNewName() throws Exception {
		loginReadyUser();
		// External storage is marked mounted before the camera item is picked; the capture
		// intent's EXTRA_OUTPUT uri is later expected as the crop's data.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CompleteInfoActivity info = Robolectric.buildActivity(CompleteInfoActivity.class).setup().get();
		assertEquals("13800000001|张晓明", text(info, R.id.user_moblie, R.id.nick_name));
		// Background work started by setup is let finish before the portrait is touched.
		awaitTasks();

		info.findViewById(R.id.user_portrait).performClick();
		// Item 0 of the chooser is the camera and item 1 the gallery, as the other calls to choose
		// show.
		Intent camera = choose(info, 0, MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera answers with an empty intent; the screen then starts a crop on the same uri
		// it gave the camera, checked next.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		// The crop result carries a 250x250 bitmap in the "data" extra; that bitmap must still be
		// drawable on the portrait after the screen finishes.
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888)));

		((EditText) info.findViewById(R.id.nick_name)).setText("小明");
		// Choosing girl is stored as sex "0", checked below.
		info.findViewById(R.id.girl).performClick();
		info.findViewById(R.id.submit).performClick();
		// Submitting runs asynchronously; the wait ends when the screen finishes itself, after
		// which the toast and the stored fields are checked.
		waitFor(info::isFinishing);
		assertEquals(info.getString(R.string.btn_msg_success), ShadowToast.getTextOfLatestToast());
		JsonObject user = state().readyUser();
		assertEquals("小明", State.str(user, "displayName"));
		assertEquals("0", State.str(user, "sex"));
		assertTrue(State.str(user, "thumbnailPath").startsWith(State.HOST + "/upload/"));
		// the closing screen still shows the new portrait: its bitmap must stay drawable
		ImageView portrait = info.findViewById(R.id.user_portrait);
		assertFalse(((BitmapDrawable) portrait.getDrawable()).getBitmap().isRecycled());

		// A freshly built Me tab reads the new display name from state.
		assertEquals("小明", text(me().get(), R.id.personal_username_text));
	}

	// ---------------------------------------------------------------- 实名认证

	@Test
	public void realNamePhotosUploadedThenInfoListsTheRecordsAndOpensTheWaitingOne() throws Exception {
		// isValidate "0" shows as not verified; after a submission the state holds "2".
		state().readyUser().addProperty("isValidate", "0");
		loginReadyUser();
		Activity main = me().get();
		assertEquals("未认证", text(main, R.id.user_validate_img));
		main.findViewById(R.id.personal_realname_controller).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// The edit screen is built from the intent Me started, so it gets the same extras.
		AuthenticationEditActivity edit = Robolectric.buildActivity(AuthenticationEditActivity.class, open).setup().get();

		// Submitting with no photos only gives the hint toast.
		edit.findViewById(R.id.regist_done).performClick();
		assertEquals(edit.getString(R.string.realname_sub_hint_alert), ShadowToast.getTextOfLatestToast());

		// 身份证拍照，医保卡从相册选
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		edit.findViewById(R.id.user_view_image).performClick();
		Intent camera = choose(edit, 0, MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera answers with no data, so a real PNG is written at the EXTRA_OUTPUT path first
		// for the screen to find there.
		png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
		edit.findViewById(R.id.insurance_view_image).performClick();
		Intent gallery = choose(edit, 1, Intent.ACTION_PICK);
		File picked = png(new File(context().getFilesDir(), "hic.png"));
		// The gallery result names the picked file by a file uri in the intent's data.
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Each accepted image gets a visible delete control.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.user_image_delete).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.insurance_image_delete).getVisibility());

		edit.findViewById(R.id.regist_done).performClick();
		waitFor(edit::isFinishing);
		assertEquals(edit.getString(R.string.realname_sub_hint_success), ShadowToast.getTextOfLatestToast());
		// Index 1 is the new identification record; the user already had one, which is why the
		// info list shows two rows.
		JsonObject record = state().mine("identifications", state().readyUserId()).get(1);
		assertEquals("0", State.str(record, "checkStatus"));
		assertTrue(State.str(record, "idcardImagePath").contains("/upload/"));
		assertTrue(State.str(record, "hicImagePath").contains("/upload/"));
		assertEquals("2", State.str(state().readyUser(), "isValidate"));

		// Finishing the edit screen started the info screen; that intent is used to build it.
		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(AuthenticationInfoActivity.class.getName(), next.getComponent().getClassName());
		Activity info = Robolectric.buildActivity(AuthenticationInfoActivity.class, next).setup().get();
		ListView list = rows(info, R.id.real_info_list, 2);
		// Once the records load, realname_null_3 shows the submitted message and the resubmit
		// button stays gone while a record waits.
		waitFor(() -> info.getString(R.string.realname_submsg).equals(text(info, R.id.realname_null_3)));
		assertEquals(View.GONE, info.findViewById(R.id.authentication_btn).getVisibility());
		assertEquals("张晓明", text(list.getChildAt(1), R.id.patient_name));
		// 待审核的记录打开等待页，带着两张证件照
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent wait = shadowOf(info).getNextStartedActivity();
		assertEquals(AuthenticationWaitActivity.class.getName(), wait.getComponent().getClassName());
		assertEquals(State.str(record, "idcardImagePath"), wait.getStringExtra("idcardImg"));
		assertEquals(State.str(record, "hicImagePath"), wait.getStringExtra("socialImg"));
	}

	@Test
	public void aFailedRealNameUploadLetsTheUserSubmitAgain() throws Exception {
		// The image is picked while the session is still valid; only the later submit meets the
		// expired token.
		loginReadyUser();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AuthenticationEditActivity edit = Robolectric.buildActivity(AuthenticationEditActivity.class).setup().get();
		edit.findViewById(R.id.insurance_view_image).performClick();
		Intent gallery = choose(edit, 1, Intent.ACTION_PICK);
		File picked = png(new File(context().getFilesDir(), "hic.png"));
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// the session has run out meanwhile: the upload is refused
		context().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
		edit.findViewById(R.id.regist_done).performClick();
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the submit button is both enabled and clickable again, so a second
		// submit is possible.
		assertTrue(edit.findViewById(R.id.regist_done).isEnabled() && edit.findViewById(R.id.regist_done).isClickable());
	}

	// ---------------------------------------------------------------- 金融账户

	@Test
	public void financeShowsTotalsAndPagedBillsAndOpensTheOrder() {
		// Ten copies of bill 1 with distinct remarks make twelve bills: the first page shows ten
		// rows and one pull brings the other two.
		for (int i = 0; i < 10; i++) {
			JsonObject bill = state().list("financeBills").get(1).getAsJsonObject().deepCopy();
			bill.addProperty("remark", "额度调整" + i);
			state().list("financeBills").add(bill);
		}
		loginReadyUser();
		FinanceListActivity fin = Robolectric.buildActivity(FinanceListActivity.class).setup().get();
		ListView list = rows(fin, R.id.finace_list, 10);
		assertEquals("援助项目|金融总额:¥5,000.00元|可用金融:¥3,200.00元|已用金融:¥1,800.00元", text(fin, R.id.finace_name,
				R.id.finace_total_acount, R.id.finace_used_acount, R.id.finace_useable_acount));
		View first = list.getChildAt(1);
		// The first row shows the first bill's time, order number, amount with its unit and bill
		// type.
		assertEquals("2024-04-20 09:10:00|DD20240420001|1800.00元|支出", text(first, R.id.time, R.id.order_no, R.id.amount, R.id.bill_type));

		// Pulling loads the next page; the adapter count becomes twelve rows plus the two non-row
		// entries.
		pull(list);
		waitFor(() -> list.getAdapter().getCount() == 12 + 2);

		// Clicking a bill opens its order detail with the bill's orderId and from "order".
		list.performItemClick(first, 1, 1);
		Intent order = shadowOf(fin).getNextStartedActivity();
		assertEquals(OrderDetailViewActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("o2", order.getStringExtra("orderId"));
		assertEquals("order", order.getStringExtra("from"));

		fin.findViewById(R.id.finace_rule).performClick();
		Intent rule = shadowOf(fin).getNextStartedActivity();
		assertEquals(fin.getString(R.string.fin_rule), rule.getStringExtra("title"));
		// The rule link carries its target URL-encoded, so "?" and "=" appear as %3F and %3D.
		assertTrue(rule.getStringExtra("link_url").endsWith("serviceRules%3FforApp%3D1"));
	}

	@Test
	public void financeWithNoReplyTakesDownItsLoading() {
		loginReadyUser();
		// With no network the load gets no reply; after the tasks end, the dialog shown while
		// loading must be gone.
		noNetwork();
		Robolectric.buildActivity(FinanceListActivity.class).setup();
		awaitTasks();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void otherUsersGetNoFinanceARefusedRealNameAndNoTakenCard() {
		// Three changes before login: the user is not a finance user, real-name status "3" shows
		// as refused, and another user takes userCode 77001234 so binding it is refused.
		state().readyUser().addProperty("isFinanceUser", "0");
		state().readyUser().addProperty("isValidate", "3");
		state().userByMobile("13800000002").addProperty("userCode", "77001234");
		loginReadyUser();
		Activity fin = Robolectric.buildActivity(FinanceListActivity.class).setup().get();
		// A non-finance user sees the no_fin view and no bill list.
		assertEquals(View.VISIBLE, fin.findViewById(R.id.no_fin).getVisibility());
		assertEquals(View.GONE, fin.findViewById(R.id.finace_list).getVisibility());

		Activity info = Robolectric.buildActivity(AuthenticationInfoActivity.class).setup().get();
		// The refusal text loads asynchronously; authentication_btn then opens the edit screen to
		// resubmit.
		waitFor(() -> text(info, R.id.realname_null_3).startsWith("您的实名认证被拒绝"));
		info.findViewById(R.id.authentication_btn).performClick();
		assertEquals(AuthenticationEditActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		Activity card = Robolectric.buildActivity(InsiderActivity.class).setup().get();
		((EditText) card.findViewById(R.id.vip_no)).setText("77001234");
		card.findViewById(R.id.sub_btn).performClick();
		waitFor(() -> "该会员卡已被绑定".equals(ShadowToast.getTextOfLatestToast()));
		// The refused bind leaves the card screen open and the user's own code unchanged.
		assertFalse(card.isFinishing());
		assertEquals("88001234", State.str(state().readyUser(), "userCode"));
	}

	// ---------------------------------------------------------------- 会员卡

	@Test
	public void bindMemberCardByTypingThenMeShowsIt() {
		// An empty userCode hides the QR button and shows add_usercart instead.
		state().readyUser().addProperty("userCode", "");
		loginReadyUser();
		ActivityController<MainActivity> mc = me();
		Activity main = mc.get();
		assertEquals(View.GONE, main.findViewById(R.id.pop_zxing).getVisibility());
		main.findViewById(R.id.add_usercart).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// Me is paused while the card screen runs and resumed afterwards; the wait after resume
		// shows it reloading the new code.
		mc.pause();
		InsiderActivity card = Robolectric.buildActivity(InsiderActivity.class, open).setup().get();

		card.findViewById(R.id.sub_btn).performClick();
		assertEquals("会员卡号不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) card.findViewById(R.id.vip_no)).setText("66001234");
		// The field shows the typed number in groups of four with a space, while the stored code
		// has none.
		assertEquals("6600 1234", text(card, R.id.vip_no));
		card.findViewById(R.id.sub_btn).performClick();
		waitFor(card::isFinishing);
		assertEquals("成功绑定会员卡!", ShadowToast.getTextOfLatestToast());
		assertEquals("66001234", State.str(state().readyUser(), "userCode"));

		mc.resume();
		// After resume Me shows the code with its NO: prefix, the QR button appears and the add
		// button hides.
		waitFor(() -> "NO:6600 1234".equals(text(main, R.id.usercode_txt)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.pop_zxing).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.add_usercart).getVisibility());
	}

	@Test
	public void scannedMemberCardFillsTheNumber() {
		loginReadyUser();
		InsiderActivity card = Robolectric.buildActivity(InsiderActivity.class).setup().get();
		card.findViewById(R.id.edit_btn).performClick();
		Intent scan = shadowOf(card).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		// Camera permission is granted before the capture screen is built; on setup it starts a
		// picture intent, taken next.
		shadowOf(card.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		Intent shot = shadowOf(capture).getNextStartedActivity();
		// The QR bitmap comes from the app's own PersonalService encoder, so the capture screen
		// decodes a code made the same way.
		Bitmap qr = new PersonalService(capture).createQRImage(capture, "99887766", null);
		shadowOf(capture).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", qr));
		assertTrue(capture.isFinishing());
		// The capture screen's result code and intent are passed on to the card screen as its scan
		// result, which fills the number in groups of four.
		shadowOf(card).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("9988 7766", text(card, R.id.vip_no));
	}

	// ---------------------------------------------------------------- 优惠券

	@Test
	public void myCouponsPagedWithAmountsAndDatesAndShared() {
		// Nine copies of coupon 0 with new ids fill the first page with ten rows, leaving more for
		// a pull.
		for (int i = 0; i < 9; i++) {
			JsonObject coupon = state().list("coupons").get(0).getAsJsonObject().deepCopy();
			coupon.addProperty("id", "cpx" + i);
			state().list("coupons").add(coupon);
		}
		// 2030-01-01 12:00 UTC: the same day in every zone the test may run in
		state().list("coupons").get(0).getAsJsonObject().addProperty("endDate", 1893499200000L);
		loginReadyUser();
		Activity see = Robolectric.buildActivity(MyCuponesActivity.class,
				new Intent().putExtra("action", "action_see")).setup().get();
		ListView list = rows(see, R.id.my_cupones_list, 10);
		View first = list.getChildAt(1);
		assertEquals("满减券|满50元可用|2030年01月01日", text(first, R.id.what, R.id.des, R.id.endtime));
		// In view mode ("action_see") the row checkboxes are hidden.
		assertEquals(View.GONE, first.findViewById(R.id.my_coupon_check).getVisibility());
		pull(list);
		// 第二页：另外两张可用券，过期的 cp4 不在其中
		waitFor(() -> list.getAdapter().getCount() == 12 + 2);

		// share_icon reveals the share panel; the WeChat entry only toasts a check message.
		see.findViewById(R.id.share_icon).performClick();
		assertEquals(View.VISIBLE, see.findViewById(R.id.share_layout).getVisibility());
		see.findViewById(R.id.share_wx).performClick();
		assertEquals(see.getString(R.string.coupones_wx_check), ShadowToast.getTextOfLatestToast());
		// The SMS entry starts ACTION_SENDTO to an empty smsto: address, with the description and
		// web URL joined by a comma as the body.
		see.findViewById(R.id.share_msg).performClick();
		Intent sms = shadowOf(see).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(see.getString(R.string.coupones_wx_description) + "," + see.getString(R.string.coupones_wx_weburl),
				sms.getStringExtra("sms_body"));
	}

	@Test
	public void chooseCouponForOrderHandsBackItsIdAndAmountOrNone() {
		loginReadyUser();
		// The order total is passed as a string; with 120.00 the list holds two rows and the count
		// label reads 2张可用.
		Intent order = new Intent().putExtra("action", "action_select").putExtra("total", "120.00");
		Activity pick = Robolectric.buildActivity(MyCuponesActivity.class, order).setup().get();
		// 满 50、满 100 的两张可用；满 300 的不可用
		ListView list = rows(pick, R.id.my_cupones_list, 2);
		assertEquals("2张可用", text(pick, R.id.my_coupon_num));
		assertEquals("满100元可用", text(list.getChildAt(2), R.id.des));
		// Tapping a row's select control finishes the screen at once and stores the coupon through
		// LogisticTransferData under "select_coup", where its id and amount are read back.
		list.getChildAt(2).findViewById(R.id.select_mycheck_ctrl).performClick();
		assertTrue(pick.isFinishing());
		LogisticTransferData chosen = LogisticTransferData.getData(context(), "select_coup");
		assertEquals("cp2", chosen.getMyCoupon_id());
		assertEquals("20", chosen.getMyCoupon_amount());

		Activity none = Robolectric.buildActivity(MyCuponesActivity.class, order).setup().get();
		// btn_not_use stores a choice with a null id and amount "0" under the same key, replacing
		// the earlier one.
		none.findViewById(R.id.btn_not_use).performClick();
		assertTrue(none.isFinishing());
		LogisticTransferData notUsed = LogisticTransferData.getData(context(), "select_coup");
		assertNull(notUsed.getMyCoupon_id());
		assertEquals("0", notUsed.getMyCoupon_amount());
	}

	@Test
	public void aCouponBoxTappedOnAReusedRowStaysChecked() {
		// Ten coupons make enough rows for one row view to be reused at another position.
		for (int i = 0; i < 9; i++) {
			JsonObject coupon = state().list("coupons").get(0).getAsJsonObject().deepCopy();
			coupon.addProperty("id", "cpx" + i);
			state().list("coupons").add(coupon);
		}
		loginReadyUser();
		Activity pick = Robolectric.buildActivity(MyCuponesActivity.class,
				new Intent().putExtra("action", "action_select").putExtra("total", "120.00")).setup().get();
		ListView list = rows(pick, R.id.my_cupones_list, 10);
		// scrolling down then back up: the row view of coupon 9 comes back for coupon 1
		View row = rows(list).getView(9, null, list);
		rows(list).getView(1, row, list);
		CheckBox box = row.findViewById(R.id.my_coupon_check);
		// The box tapped after rebinding must stay checked and not be reset by the earlier
		// binding.
		box.performClick();
		assertTrue(box.isChecked());
	}

	@Test
	public void redeemCouponCode() {
		loginReadyUser();
		Activity convert = Robolectric.buildActivity(MyCuponesConvertActivity.class).setup().get();
		EditText code = convert.findViewById(R.id.convert_cupon_code);
		// An empty code only gives the input hint toast.
		convert.findViewById(R.id.exchange_btn).performClick();
		assertEquals(convert.getString(R.string.invitecode_input), ShadowToast.getTextOfLatestToast());

		code.setText("NOPE1");
		convert.findViewById(R.id.exchange_btn).performClick();
		waitFor(() -> "兑换码无效或已使用".equals(ShadowToast.getTextOfLatestToast()));

		code.setText("YY-2024");
		assertEquals("YY2024", code.getText().toString());
		convert.findViewById(R.id.exchange_btn).performClick();
		waitFor(convert::isFinishing);
		assertEquals(convert.getString(R.string.coupones_exchange_success), ShadowToast.getTextOfLatestToast());
		List<JsonObject> mine = state().mine("coupons", state().readyUserId());
		// The redeemed coupon is the last in the user's coupons, with genus 兑换券.
		assertEquals("兑换券", State.str(mine.get(mine.size() - 1), "genus"));
		assertTrue(state().find("couponCodes", "code", "YY2024").get("used").getAsBoolean());
	}

	// ---------------------------------------------------------------- 邀请码

	@Test
	public void shareInviteCode() {
		loginReadyUser();
		Activity share = Robolectric.buildActivity(ShareCuponseActivity.class).setup().get();
		// The invite code loads asynchronously into my_share_code_text2.
		waitFor(() -> "INV80001".equals(text(share, R.id.my_share_code_text2)));
		share.findViewById(R.id.share_weixing_ctrl).performClick();
		assertEquals(share.getString(R.string.coupones_wx_check), ShadowToast.getTextOfLatestToast());
		share.findViewById(R.id.share_mail_ctrl).performClick();
		Intent sms = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS body holds the code and ends with the web URL.
		assertTrue(sms.getStringExtra("sms_body").endsWith(share.getString(R.string.coupones_wx_weburl)));
		assertTrue(sms.getStringExtra("sms_body").contains("INV80001"));

		// the fragment form of the screen, as the system recreates it
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Fragment fragment = Fragment.instantiate(host, ShareCuponesFragment.class.getName());
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		waitFor(() -> "INV80001".equals(text(fragment.getView(), R.id.my_share_code_text2)));
		fragment.getView().findViewById(R.id.share_mail_ctrl).performClick();
		assertTrue(shadowOf(host).getNextStartedActivity().getStringExtra("sms_body").contains("INV80001"));
	}

	// ---------------------------------------------------------------- 收货地址

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	@Config(qualifiers = "xhdpi")
	public void addAddressThroughTheChecksAndRegionWheels() {
		loginReadyUser();
		// isSelect "0" with null province and city is how Me opens the list; it shows two
		// addresses, the first marked default.
		Activity logistics = addresses("0", null, null);
		View first = rows(logistics, R.id.addrs_list, 2).getChildAt(1);
		assertEquals("张晓明|13800000001|江苏省南京市玄武区中山路100号", text(first, R.id.name, R.id.phone, R.id.address));
		assertTrue(first.findViewById(R.id.default_txt).isShown());

		logistics.findViewById(R.id.add_new_btn).performClick();
		// idle runs pending main-thread work after the click, before the form title is read.
		idle();
		assertEquals(logistics.getString(R.string.new_address), text(logistics, R.id.title));
		// Each pass presses submit while one field still fails and checks that field's hint, then
		// fills it. The order is: empty name, empty mobile, a seven-digit mobile with the same
		// hint, then the region hint. hints has four entries and fields only three, so the last
		// pass only checks.
		String[] hints = {"address_hint_linkname", "address_hint_mobile", "address_hint_mobile", "address_hint_input"};
		int[] fields = {R.id.name1, R.id.mobile, R.id.mobile};
		String[] values = {"王丽", "1380000", "13900000009"};
		for (int i = 0; i < hints.length; i++) {
			logistics.findViewById(R.id.sub_btn).performClick();
			assertEquals(string(hints[i]), ShadowToast.getTextOfLatestToast());
			if (i < fields.length) {
				((EditText) logistics.findViewById(fields[i])).setText(values[i]);
			}
		}
		// Province, then city, then district, each wheel confirmed before the next container is
		// clicked.
		wheel(logistics, R.id.province_container, "浙江省");
		wheel(logistics, R.id.city_container, "杭州市");
		// far down Hangzhou's 13 districts: the row turned to is the row chosen
		wheel(logistics, R.id.district_container, "淳安县");
		// The city view shows the city confirmed on its wheel.
		assertEquals("杭州市", text(logistics, R.id.city));
		// With the region set, the detail address is the next check to fail.
		logistics.findViewById(R.id.sub_btn).performClick();
		assertEquals(string("address_hint_detail"), ShadowToast.getTextOfLatestToast());
		((EditText) logistics.findViewById(R.id.address)).setText("解放路1号");
		logistics.findViewById(R.id.sub_btn).performClick();

		// Saving goes back to the list, now three rows, with the new address last.
		ListView again = rows(logistics, R.id.addrs_list, 3);
		assertEquals(string("address_save_success"), ShadowToast.getTextOfLatestToast());
		assertEquals("浙江省杭州市淳安县解放路1号", text(again.getChildAt(3), R.id.address));
		JsonObject added = state().find("addresses", "name", "王丽");
		// The four stored values are joined into one string so a mismatch shows them all together.
		assertEquals("33/3301/330127/13900000009", State.str(added, "provinceCode") + "/" + State.str(added, "cityCode")
				+ "/" + State.str(added, "districtCode") + "/" + State.str(added, "mobile"));
	}

	@Test
	public void editSetDefaultAndDeleteAddresses() {
		loginReadyUser();
		Activity logistics = addresses("0", null, null);
		ListView list = rows(logistics, R.id.addrs_list, 2);
		// Row 2 opens the edit form for address a2, filled with its city.
		list.performItemClick(list.getChildAt(2), 2, 2);
		idle();
		assertEquals(logistics.getString(R.string.edit_address), text(logistics, R.id.title));
		assertEquals("苏州市", text(logistics, R.id.city));
		((EditText) logistics.findViewById(R.id.address)).setText("人民路9号");
		// Saving the edit returns to the list and writes the new street to a2 in state.
		logistics.findViewById(R.id.sub_btn).performClick();
		list = rows(logistics, R.id.addrs_list, 2);
		assertEquals("人民路9号", State.str(state().find("addresses", "idex", "a2"), "address"));

		list.performItemClick(list.getChildAt(2), 2, 2);
		idle();
		// default_btn in the edit form marks a2 default and a1 not; the list then puts the default
		// first, so row 1 shows a2.
		logistics.findViewById(R.id.default_btn).performClick();
		list = rows(logistics, R.id.addrs_list, 2);
		assertEquals(string("address_set_success"), ShadowToast.getTextOfLatestToast());
		assertEquals("1/0", State.str(state().find("addresses", "idex", "a2"), "isDefault") + "/" + State.str(state().find("addresses", "idex", "a1"), "isDefault"));
		assertEquals("江苏省苏州市姑苏区人民路9号", text(list.getChildAt(1), R.id.address));

		// Deleting row 2, now a1, asks through an AlertDialog whose title is the confirm text; its
		// positive button deletes.
		list.getChildAt(2).findViewById(R.id.action_dele).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("address_msg_confirm"), shadowOf(confirm).getTitle());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// shown is an effectively final copy, because list was reassigned and a lambda cannot
		// capture it.
		ListView shown = list;
		// One row is left, plus the two non-row entries.
		waitFor(() -> shown.getAdapter().getCount() == 1 + 2);
		assertEquals(string("delete_success"), ShadowToast.getTextOfLatestToast());
		assertNull(state().find("addresses", "idex", "a1"));
	}

	@Test
	public void pullingAnEmptyAddressListEndsTheRefresh() {
		loginReadyUser();
		Activity logistics = addresses("0", null, null);
		ListView list = rows(logistics, R.id.addrs_list, 2);
		// Every address is removed from state after the list loaded, so the pull fetches an empty
		// page.
		while (state().list("addresses").size() > 0) {
			state().list("addresses").remove(0);
		}
		pull(list);
		// The empty reply gives the no-more toast and must end the refresh rather than leave it
		// running.
		waitFor(() -> logistics.getString(R.string.tips_no_more).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(((PullToRefreshListView) logistics.findViewById(R.id.addrs_list)).isRefreshing());
	}

	@Test
	public void pickAddressForAnOrder() {
		loginReadyUser();
		// isSelect "1" with a province and a city code opens the list in choosing mode for an
		// order.
		Activity logistics = addresses("1", "32", "3205");
		// 只列出取药城市（苏州）的地址，不能删除
		ListView list = rows(logistics, R.id.addrs_list, 1);
		// Choosing mode shows no delete control; a click finishes the screen and stores the
		// address under "get_address".
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.action_dele).getVisibility());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(logistics.isFinishing());
		assertEquals("a2", LogisticTransferData.getData(context(), "get_address").getAddress().getIdex());
	}

	// ---------------------------------------------------------------- 城市

	@Test
	public void pickCityFromMe() {
		loginReadyUser();
		Activity main = me().get();
		main.findViewById(R.id.presonal_location_text).performClick();
		Intent ask = shadowOf(main).getNextStartedActivity();
		Activity position = Robolectric.buildActivity(PositionActivity.class, ask).setup().get();
		// location_city shows the current city passed from Me.
		assertEquals("南京市", text(position, R.id.location_city));
		// Province headers and city rows share one adapter of twelve rows; row 5 is a province,
		// row 8 a city.
		ListView list = rows(position, R.id.city_list, 12);
		// 省后面跟着它的城市：北京市、市辖区、上海市、市辖区、江苏省、南京市、无锡市、苏州市 …
		assertEquals("江苏省", text(list.getChildAt(5), R.id.province_name));
		assertEquals("苏州市", text(list.getChildAt(8), R.id.city_name));
		// A province row leaves the screen open; only a city row sets a result with its cityCode
		// and finishes.
		list.performItemClick(list.getChildAt(5), 5, 5);
		assertFalse(position.isFinishing());
		list.performItemClick(list.getChildAt(8), 8, 8);
		assertTrue(position.isFinishing());
		Intent result = shadowOf(position).getResultIntent();
		assertEquals("3205", result.getStringExtra("cityCode"));

		// Feeding the result back to Me updates its location label and the city Tools keeps.
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, result);
		assertEquals("苏州市", text(main, R.id.presonal_location_text));
		assertEquals("苏州市", Tools.getCity(context()));
	}

	// ---------------------------------------------------------------- helpers

	/** The main screen on its Me tab, loaded. */
	private static ActivityController<MainActivity> me() {
		// Robolectric lists no running task; PersonalFragment.onResume reads the top one
		setRunningTask(MainActivity.class);
		// MainActivity.cache is static, so it is cleared before each build to keep earlier loads
		// from being reused.
		MainActivity.cache.clear();
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		// personal switches to the Me tab; the wait ends once the name text equals the state's
		// displayName, so callers get a loaded screen.
		main.findViewById(R.id.personal).performClick();
		waitFor(() -> State.str(state().readyUser(), "displayName").equals(text(main, R.id.personal_username_text)));
		return mc;
	}

	/** The address screen as Me (isSelect "0") or the order screen (with its province and city) opens it. */
	private static Activity addresses(String isSelect, String provinceCode, String cityCode) {
		// flag AddressListFragment selects the list; null province and city are put as null
		// extras.
		Intent intent = new Intent(context(), LogisticsActivity.class).putExtra("flag", "AddressListFragment")
				.putExtra("isSelect", isSelect).putExtra("provinceCode", provinceCode).putExtra("cityCode", cityCode);
		return Robolectric.buildActivity(LogisticsActivity.class, intent).setup().get();
	}

	/** Opens a region wheel, turns it to the name and confirms. */
	private static void wheel(Activity activity, int container, String name) {
		// before is kept so the wait can tell the wheel's dialog from any dialog already shown.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(container).performClick();
		// A ProgressDialog is also an AlertDialog, so it is skipped to wait for the wheel dialog
		// itself.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		idle();
		// The WheelView is found in the dialog's content view, turned to the name, and the
		// positive button confirms it.
		turnWheel((WheelView) shadowOf(dialog).getView().findViewById(R.id.wheel_view_wv), name);
		clickPositive(dialog);
	}

	/** Picks an item of PhotoUtil's camera/gallery chooser and gives the intent it starts. */
	private static Intent choose(Activity activity, int item, String action) {
		// The chooser is the latest AlertDialog; clickOnItem picks by list index and the started
		// intent must carry the expected action.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent;
	}

	/** The list once it shows n rows, laid out. */
	private static ListView rows(Activity activity, int id, int n) {
		// The view is looked up again on each poll because it may not exist yet; the count goes
		// through the one-argument rows overload.
		waitFor(() -> activity.findViewById(id) != null && ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView().getAdapter() != null
				&& rows(((PullToRefreshListView) activity.findViewById(id)).getRefreshableView()).getCount() == n);
		ListView list = ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
		// Measuring and laying out at an exact 720x8000 gives every row a child view, so
		// getChildAt can reach rows an unlaid list would not have.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 8000);
		return list;
	}

	/** Writes a small PNG image to the file (making its folder) and gives the file back. */
	private static File png(File file) throws IOException {
		file.getParentFile().mkdirs();
		// ImageIO writes a 64x40 RGB image, all black as created, so the file is a real PNG.
		ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private static String string(String name) {
		// Looks a string resource up by name at run time; an unknown name gives identifier 0 and
		// getString then throws.
		return context().getString(context().getResources().getIdentifier(name, "string", context().getPackageName()));
	}
}
