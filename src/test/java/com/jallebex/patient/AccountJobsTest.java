package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.personal.activity.AuthenticationEditActivity;
import com.jallebex.patient.personal.activity.FeedbackActivity;
import com.jallebex.patient.personal.activity.InstallActivity;
import com.jallebex.patient.personal.activity.LoginActivity;
import com.jallebex.patient.personal.activity.RegisterActivity;
import com.jallebex.patient.personal.activity.ResetPasswordActivity;
import com.jallebex.patient.personal.data.LoginDataService;
import com.jallebex.patient.personal.fragments.RegisterThirdFragment;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.personal.model.UserData;
import com.jallebex.patient.utils.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * 账号的各项工作：登录、注册（三步）、找回密码、修改密码、退出登录、设置、意见反馈，
 * 都从各自的界面操作，对着后台替身。
 */
public class AccountJobsTest extends AppTestBase {

	/**
	 * A mobile number the tests treat as absent from the seed data, so registering with it creates
	 * a new account; the refused-invitation test checks that userByMobile still returns null for
	 * it.
	 */
	private static final String NEW_MOBILE = "13900000009";

	@Test
	public void logInChecksTheFieldsShowsTheRefusalThenLogsInAndOpensTheTabs() {
		// With nobody logged in, setting up MainActivity already starts LoginActivity, and
		// clicking the message tab starts it again; assertStarted pops each intent, so the second
		// check sees only the click's intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertStarted(LoginActivity.class);
		main.findViewById(R.id.message).performClick();
		assertStarted(LoginActivity.class);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Empty fields are refused before any request is sent, so the toast can be read at once
		// without waitFor.
		login.findViewById(R.id.login_submit).performClick();
		assertEquals("输入用户名和密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.username, State.READY_MOBILE);
		type(login, R.id.password, "654321");
		login.findViewById(R.id.login_submit).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(GlobalEnvironment.getEnv().getUser_2());
		assertFalse(login.isFinishing());

		type(login, R.id.password, State.READY_PASSWORD);
		login.findViewById(R.id.login_submit).performClick();
		// On success LoginActivity finishes itself; the token in "data" must equal the user's
		// token, the username is remembered and the stored password stays empty.
		waitFor(login::isFinishing);
		User user = GlobalEnvironment.getEnv().getUser_2();
		assertEquals(State.READY_MOBILE, user.getMobile());
		assertEquals(user.getToken(), prefs("data").getString("token", ""));
		assertEquals(State.READY_MOBILE, prefs("Login").getString("username", ""));
		assertEquals("", prefs("Login").getString("password", ""));
		waitFor(() -> !state().mine("devices", state().readyUserId()).isEmpty());

		// 不运行主线程：购物车页签只建立不加载
		main.findViewById(R.id.message).performClick();
		// Now that a user is set, the message tab starts no activity; the shopping fragment is put
		// into the static tab cache instead.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNotNull(MainActivity.cache.get(MainActivity.MainTab.SHOPPING));
	}

	@Test
	public void registerInThreeStepsThenTheNewAccountLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register).performClick();
		// RegisterActivity is built from the exact intent LoginActivity sent, so its extras pick
		// the register flow rather than the forgotten-password flow.
		Intent intent = assertStarted(RegisterActivity.class);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		// Only ten digits: the getcode click is refused locally with the input_moblie toast and no
		// code is requested.
		type(reg, R.id.usermobile, "1390000000");
		reg.findViewById(R.id.getcode).performClick();
		assertEquals(str(R.string.input_moblie), ShadowToast.getTextOfLatestToast());
		toStepTwo(reg, NEW_MOBILE);

		assertEquals(View.VISIBLE, reg.findViewById(R.id.layout2).getVisibility());
		type(reg, R.id.name, "王新");
		type(reg, R.id.password, "abc123");
		type(reg, R.id.password_confirm, "abc123");
		type(reg, R.id.idcard, "320102199001011234");
		// The agreement box starts unchecked; one click checks it, hides layout2 and makes
		// regist_done clickable.
		reg.findViewById(R.id.default_select_cb).performClick();
		assertEquals(View.GONE, reg.findViewById(R.id.layout2).getVisibility());
		assertTrue(reg.findViewById(R.id.regist_done).isClickable());
		reg.findViewById(R.id.regist_done).performClick();

		// Step three replaces the form; the wait ends when its msgTitle view exists and the new
		// account has logged in, which also finishes the LoginActivity that opened registration.
		waitFor(() -> reg.findViewById(R.id.msgTitle) != null && login.isFinishing());
		assertEquals("王新，" + str(R.string.regist_hint_success), text(reg, R.id.msgTitle));
		assertEquals("20", text(reg, R.id.msgCou));
		assertEquals("30", text(reg, R.id.msgOther));
		JsonObject account = state().userByMobile(NEW_MOBILE);
		assertEquals("320102199001011234", State.str(account, "idCard"));
		assertEquals(1, state().mine("coupons", State.str(account, "id")).size());
		assertEquals(NEW_MOBILE, GlobalEnvironment.getEnv().getUser_2().getMobile());
		assertEquals(NEW_MOBILE, prefs("Login").getString("username", ""));
		assertEquals("", prefs("Login").getString("password", ""));

		// registComplete opens AuthenticationEditActivity and finishes the register screen.
		reg.findViewById(R.id.registComplete).performClick();
		assertStarted(AuthenticationEditActivity.class);
		assertTrue(reg.isFinishing());
		GlobalEnvironment.getEnv().setUser(null);
		assertEquals(NEW_MOBILE, login(NEW_MOBILE, "abc123").getMobile());
	}

	@Test
	public void registerStepTwoNeedsACardTheAgreementAndAValidInvitation() {
		// The "regist" password_tag opens the register flow directly, without LoginActivity in
		// front.
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("password_tag", "regist")).setup().get();
		toStepTwo(reg, NEW_MOBILE);
		type(reg, R.id.name, "王新");
		type(reg, R.id.password, "abc123");
		type(reg, R.id.password_confirm, "abc123");
		reg.findViewById(R.id.default_select_cb).performClick();
		// Two clicks check and then uncheck the box, so layout2 shows the check prompt again and
		// regist_done is not clickable.
		reg.findViewById(R.id.default_select_cb).performClick();
		assertEquals(View.VISIBLE, reg.findViewById(R.id.layout2).getVisibility());
		assertFalse(reg.findViewById(R.id.regist_done).isClickable());
		assertEquals(str(R.string.check), text(reg, R.id.textView));
		reg.findViewById(R.id.default_select_cb).performClick();
		// With the box checked but no card number typed, the click only shows the registe_notice
		// toast.
		reg.findViewById(R.id.regist_done).performClick();
		assertEquals(str(R.string.registe_notice), ShadowToast.getTextOfLatestToast());

		type(reg, R.id.social_card, "3201000099999");
		type(reg, R.id.value_voucher, "NOSUCHCODE");
		reg.findViewById(R.id.regist_done).performClick();
		waitFor(() -> str(R.string.registe_invite_hint).equals(ShadowToast.getTextOfLatestToast()));
		// One more pass of the looper lets any follow-up message run before checking that no
		// account was created and step three never appeared.
		shadowOf(reg.getMainLooper()).idle();
		assertNull(state().userByMobile(NEW_MOBILE));
		assertNull(reg.findViewById(R.id.msgTitle));
	}

	@Test
	public void resetAForgottenPasswordLogsInWithTheNewOne() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password).performClick();
		// The forget_password link opens the same RegisterActivity, whose title then reads
		// forgete_pwd.
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, assertStarted(RegisterActivity.class)).setup().get();
		assertEquals(str(R.string.forgete_pwd), text(reg, R.id.title_text));
		// The ready mobile is used because a password can only be reset for an existing account;
		// step two of this flow shows forget_done.
		sendAndCheckCode(reg, State.READY_MOBILE);
		waitFor(() -> reg.findViewById(R.id.forget_done) != null);

		type(reg, R.id.change_password, "abc123");
		// The mismatch ("abc124" against "abc123") is caught locally with forgeetpass_notsame,
		// before any request.
		type(reg, R.id.password_confirm, "abc124");
		reg.findViewById(R.id.forget_done).performClick();
		assertEquals(str(R.string.forgeetpass_notsame), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.password_confirm, "abc123");
		reg.findViewById(R.id.forget_done).performClick();

		// A successful reset finishes both screens and logs the user in with the new password,
		// storing token and device as after a normal login.
		waitFor(() -> reg.isFinishing() && login.isFinishing());
		User user = GlobalEnvironment.getEnv().getUser_2();
		assertEquals(State.READY_MOBILE, user.getMobile());
		assertEquals(user.getToken(), prefs("data").getString("token", ""));
		assertEquals("", prefs("Login").getString("password", ""));
		waitFor(() -> !state().mine("devices", state().readyUserId()).isEmpty());
		assertFalse(loginReply(State.READY_MOBILE, State.READY_PASSWORD).isOk());
		assertTrue(loginReply(State.READY_MOBILE, "abc123").isOk());
	}

	@Test
	public void changePasswordFromSettingsThenTheNewOneLogsIn() {
		loginReadyUser();
		InstallActivity settings = Robolectric.buildActivity(InstallActivity.class).setup().get();
		settings.findViewById(R.id.password_reset).performClick();
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
				assertStarted(ResetPasswordActivity.class)).setup().get();
		type(reset, R.id.orginal_password, State.READY_PASSWORD);
		type(reset, R.id.new_password, "abc123");
		// "abc12" does not match "abc123", so the screen refuses with pwd_alert_input3 before
		// sending anything.
		type(reset, R.id.confirm_password, "abc12");
		reset.findViewById(R.id.submit).performClick();
		assertEquals(str(R.string.pwd_alert_input3), ShadowToast.getTextOfLatestToast());

		type(reset, R.id.confirm_password, "abc123");
		reset.findViewById(R.id.submit).performClick();
		waitFor(reset::isFinishing);
		assertEquals(str(R.string.pwd_alert_success), ShadowToast.getTextOfLatestToast());
		assertEquals("abc123", State.str(state().readyUser(), "password"));
		assertTrue(loginReply(State.READY_MOBILE, "abc123").isOk());
	}

	@Test
	public void logOutClearsTheUserAndTheTabsAskForLoginAgain() {
		loginReadyUser();
		// The remembered username is set so the test can show that logging out clears it.
		prefs("Login").edit().putString("username", State.READY_MOBILE).commit();
		// MainActivity is built while logged in so its tab clicks after logout show the logged-out
		// behaviour.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		InstallActivity settings = Robolectric.buildActivity(InstallActivity.class).setup().get();
		settings.findViewById(R.id.quit_login_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.install_sure_logout), shadowOf(dialog).getTitle().toString());
		// Confirming clears GlobalEnvironment's user, the token and the remembered username,
		// toasts install_has_logout and finishes settings.
		clickPositive(dialog);

		assertNull(GlobalEnvironment.getEnv().getUser_2());
		assertEquals(str(R.string.install_has_logout), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
		assertEquals("", prefs("data").getString("token", ""));
		assertEquals("", prefs("Login").getString("username", ""));
		// Drops intents queued so far, so the two assertStarted calls see only what the tab clicks
		// start.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.findViewById(R.id.message).performClick();
		assertStarted(LoginActivity.class);
		main.findViewById(R.id.personal).performClick();
		assertStarted(LoginActivity.class);
	}

	@Test
	public void settingsShowTheVersionAndOpenTheirScreens() {
		loginReadyUser();
		InstallActivity settings = Robolectric.buildActivity(InstallActivity.class).setup().get();
		// The code view shows the app's version name.
		assertEquals("1.0", text(settings, R.id.code));
		settings.findViewById(R.id.help_layout).performClick();
		// Help and about both open CharityEventActivity with a title extra; assertPage builds it
		// from the sent intent and checks the page its WebView loaded.
		assertPage(R.string.help, "https://api.pharmacy.example/apphelp.jsp");
		settings.findViewById(R.id.about_yiyao_layout).performClick();
		assertPage(R.string.about, "https://api.pharmacy.example/appaboutus.jsp");
		settings.findViewById(R.id.suggestion_layout).performClick();
		assertStarted(FeedbackActivity.class);
		settings.findViewById(R.id.password_reset).performClick();
		assertStarted(ResetPasswordActivity.class);
	}

	@Test
	public void feedbackNeedsSixCharactersThenIsStored() {
		loginReadyUser();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.submit_btn).performClick();
		// An empty note gives feedback_alert; a four-character note is still refused, with
		// feedback_input_alert.
		assertEquals(str(R.string.feedback_alert), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.note_text, "送药很快");
		feedback.findViewById(R.id.submit_btn).performClick();
		assertEquals(str(R.string.feedback_input_alert), ShadowToast.getTextOfLatestToast());

		type(feedback, R.id.note_text, "送药很快，包装也好。");
		feedback.findViewById(R.id.submit_btn).performClick();
		// The wait also needs the progress dialog to be gone, so the latest dialog is the result
		// dialog whose positive button finishes the screen.
		waitFor(() -> !state().mine("feedback", state().readyUserId()).isEmpty()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		JsonObject stored = state().mine("feedback", state().readyUserId()).get(0);
		assertEquals("送药很快，包装也好。", State.str(stored, "message"));
		assertEquals(State.READY_MOBILE, State.str(stored, "mobile"));
		clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void theLoginScreenLetsGoOfItsCloseReceiverWhenLeftAndLogsNoUserData() {
		// Two ways of leaving, the back key and the shut button; each screen is driven through
		// destroy, after which no receiver for close.login.listener may remain.
		ActivityController<LoginActivity> back = Robolectric.buildActivity(LoginActivity.class).setup();
		back.get().onBackPressed();
		back.pause().stop().destroy();
		ActivityController<LoginActivity> shut = Robolectric.buildActivity(LoginActivity.class).setup();
		shut.get().findViewById(R.id.shut).performClick();
		shut.pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("close.login.listener")));
		// Logging in afterwards and scanning every captured log message shows the token text never
		// reaches the log.
		String token = loginReadyUser().getToken();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(token));
		}
	}

	@Test
	public void leavingRegisterOrResetScreensWhileTheirRequestsRunShowsNothingAndDoesNotCrash() {
		// step one: the code check gets no reply (no network)
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("password_tag", "forget_password")).setup().get();
		type(reg, R.id.usermobile, State.READY_MOBILE);
		type(reg, R.id.code, "000000");
		// The server address is switched only after typing, so just the code check fails; step one
		// stays on screen after the failed reply.
		noNetwork();
		reg.findViewById(R.id.next_step_controller).performClick();
		awaitTasks();
		assertNotNull(reg.findViewById(R.id.next_step_controller));
		System.setProperty(HttpUtils.SERVER_PROPERTY, backend().baseUrl());

		// the reset screen is left while the new password is sent
		RegisterActivity forget = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("password_tag", "forget_password")).setup().get();
		toStepTwo(forget, State.READY_MOBILE, R.id.forget_done);
		type(forget, R.id.change_password, "abc123");
		type(forget, R.id.password_confirm, "abc123");
		forget.findViewById(R.id.forget_done).performClick();
		// the back key pops the step, as Activity.onBackPressed does on a device (Robolectric's only finishes)
		forget.getFragmentManager().popBackStackImmediate();
		awaitTasks();
		assertTrue(loginReply(State.READY_MOBILE, "abc123").isOk());

		// step three is left while it logs the new account in
		RegisterThirdFragment third = new RegisterThirdFragment();
		Bundle args = new Bundle();
		// The same string arguments step three receives from step two, here for the ready account.
		for (String[] kv : new String[][] {{"phone", State.READY_MOBILE}, {"password", "abc123"}, {"name", "张晓明"},
				{"registerGiftAmount", "20"}, {"realNameGiftAmount", "30"}, {"isValidate", ""}}) {
			args.putString(kv[0], kv[1]);
		}
		third.setArguments(args);
		// Step three is added on the back stack, run and popped at once, so its login reply
		// arrives after the fragment is detached.
		forget.getFragmentManager().beginTransaction().replace(R.id.register_content, third).addToBackStack("third").commit();
		forget.getFragmentManager().executePendingTransactions();
		forget.getFragmentManager().popBackStackImmediate();
		awaitTasks();
		assertFalse(third.isAdded());
	}

	// ---------------------------------------------------------------- helpers

	/** 第一步：发验证码、从替身读出、填入并下一步。 */
	private static void sendAndCheckCode(RegisterActivity reg, String mobile) {
		type(reg, R.id.usermobile, mobile);
		reg.findViewById(R.id.getcode).performClick();
		waitFor(() -> str(R.string.registe_validcode_send).equals(ShadowToast.getTextOfLatestToast()));
		type(reg, R.id.code, state().lastSmsCode(mobile));
		reg.findViewById(R.id.next_step_controller).performClick();
	}

	private static void toStepTwo(RegisterActivity reg, String mobile) {
		toStepTwo(reg, mobile, R.id.regist_done);
	}

	/**
	 * shown is the view id that marks step two: regist_done in the register flow, forget_done in
	 * the password reset flow.
	 */
	private static void toStepTwo(RegisterActivity reg, String mobile, int shown) {
		sendAndCheckCode(reg, mobile);
		waitFor(() -> reg.findViewById(shown) != null);
	}

	private static void assertPage(int title, String url) {
		Intent intent = assertStarted(CharityEventActivity.class);
		assertEquals(str(title), intent.getStringExtra("title"));
		CharityEventActivity page = Robolectric.buildActivity(CharityEventActivity.class, intent).setup().get();
		assertEquals(str(title), text(page, R.id.title));
		// The WebView shadow records the last URL loaded, without any network access.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/**
	 * Sets the text directly instead of typing keys; the id must name a TextView or a subclass
	 * such as EditText, otherwise the cast throws.
	 */
	private static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/**
	 * "data" holds the token and "Login" the remembered username and password.
	 */
	private static android.content.SharedPreferences prefs(String name) {
		return context().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
