package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.utils.CryptUtils;
import com.jallebex.patient.utils.HttpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求/应答信封：DataCommonService 经 HttpUtils 发出的明文和加密请求，后台替身的应答；
 * 以及 GlobalEnvironment 启动时注册了网络状态广播接收器。
 */
public class BackendEnvelopeTest extends AppTestBase {

	private static final String DISPATCH = "http://api.pharmacy.example/mobile/dispatch.do";
	private static final String BANNERS = "http://api.healthshop.example/appActivity/getBanner.do";
	private static final String CART = "https://api.pharmacy.example/appShoppingCart/getMyShoppingCarts.do";

	@Test
	public void plainRequestGetsTheEnvelopeWithDataAsJsonText() {
		Map<String, String> form = new HashMap<String, String>();
		form.put("token", "");
		form.put("data", "{}");
		String raw = HttpUtils.sendPostRequest(BANNERS, form);
		assertNotNull(raw);
		JsonObject reply = JsonParser.parseString(raw).getAsJsonObject();
		assertEquals("ok", reply.get("status").getAsString());
		assertTrue(reply.has("msg"));
		assertEquals("", reply.get("token").getAsString());
		// data is a JSON string holding JSON text
		JsonArray banners = JsonParser.parseString(reply.get("data").getAsString()).getAsJsonArray();
		assertEquals(state().list("banners").size(), banners.size());

		// the same call through DataCommonService gives the data text
		String data = new DataCommonService(context()).getData(BANNERS, new HashMap<String, Object>(), false);
		assertEquals(banners, JsonParser.parseString(data));
	}

	@Test
	public void encryptedLoginThenCallsThatNeedTheToken() {
		DataCommonService service = new DataCommonService(context());

		// encrypted: DataCommonService adds "status":"-1", encrypts, and decrypts the reply's data
		HashMap<String, Object> login = new HashMap<String, Object>();
		login.put("action", "YM01");
		login.put("method", "process");
		login.put("mobile", State.READY_MOBILE);
		login.put("password", State.READY_PASSWORD);
		ReturnData ret = service.getReturnData(DISPATCH, login, true);
		assertNotNull(ret);
		assertTrue(ret.getMsg(), ret.isOk());
		JsonArray users = JsonParser.parseString(ret.getData()).getAsJsonArray();
		JsonObject user = users.get(users.size() - 1).getAsJsonObject();
		assertEquals(State.READY_MOBILE, user.get("mobile").getAsString());
		String token = prefsToken();
		assertFalse("the ok reply's token is stored", token.isEmpty());
		assertEquals(token, user.get("token").getAsString());

		// plain call with the stored token: the user's cart
		JsonArray cart = JsonParser.parseString(service.getData(CART, new HashMap<String, Object>(), false)).getAsJsonArray();
		assertEquals(state().mine("cart", state().readyUserId()).size(), cart.size());
		assertEquals(token, prefsToken());

		// encrypted call with the stored token; the raw reply's data is the encrypted text
		HashMap<String, Object> count = new HashMap<String, Object>();
		count.put("action", "YM01");
		count.put("method", "fetchMyMsgCount");
		String raw = service.getData(DISPATCH, count, true, true);
		JsonObject reply = JsonParser.parseString(raw).getAsJsonObject();
		assertEquals("ok", reply.get("status").getAsString());
		String plain = CryptUtils.decryptString(reply.get("data").getAsString(), DataCommonService.KEY);
		int unread = 0;
		for (JsonObject m : state().mine("messages", state().readyUserId())) {
			unread += "1".equals(State.str(m, "status")) ? 0 : 1;
		}
		assertEquals(unread, JsonParser.parseString(plain).getAsJsonObject().get("messageCount").getAsInt());

		// an unknown token is refused
		HashMap<String, Object> anonymous = new HashMap<String, Object>();
		anonymous.put("action", "YM01");
		anonymous.put("method", "fetchMyMsgCount");
		anonymous.put("token", "no-such-token");
		ReturnData refused = service.getReturnData(DISPATCH, anonymous, true);
		assertFalse(refused.isOk());
		assertEquals("请先登录", refused.getMsg());
	}

	@Test
	public void globalEnvironmentRegistersItsNetworkReceiver() {
		assertSame(RuntimeEnvironment.getApplication(), GlobalEnvironment.getEnv());
		boolean found = false;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() instanceof ConnectionChangeReceiver
					&& w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
				found = true;
			}
		}
		assertTrue("ConnectionChangeReceiver registered for CONNECTIVITY_ACTION", found);
	}

	private static String prefsToken() {
		return context().getSharedPreferences("data", Context.MODE_PRIVATE).getString("token", "");
	}
}
