package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;

import org.junit.Test;

import java.util.HashMap;

/**
 * 请求/应答信封：DataCommonService 经 HttpUtils 发出的明文和加密请求，后台替身的应答。
 */
public class BackendEnvelopeTest extends AppTestBase {

	private static final String DISPATCH = "http://api.pharmacy.example/mobile/dispatch.do";
	private static final String BANNERS = "http://api.healthshop.example/appActivity/getBanner.do";
	private static final String CART = "https://api.pharmacy.example/appShoppingCart/getMyShoppingCarts.do";

	@Test
	public void plainRequestGetsTheEnvelopeWithDataAsJsonText() {
		String data = new DataCommonService(context()).getData(BANNERS, new HashMap<String, Object>(), false);
		assertEquals(state().list("banners").size(), JsonParser.parseString(data).getAsJsonArray().size());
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
	}

	private static String prefsToken() {
		return context().getSharedPreferences("data", Context.MODE_PRIVATE).getString("token", "");
	}
}
