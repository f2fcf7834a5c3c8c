/*
 * Checks the request and reply envelope and the image and upload helpers directly, without
 * screens. getData with false sends a plain request and returns the reply's data as JSON text;
 * getReturnData with true encrypts the request and decrypts the reply, and its successful login
 * leaves the token in the "data" preferences. The following plain cart call uses that stored
 * token, so the login must come first. The image test shows that a reused ImageView ends with the
 * bitmap of its last URL, and the upload test that a failed upload still calls back.
 */
package com.jallebex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallebex.patient.backend.State;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.base.utils.DisplayImage;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.doctor.adapter.MyDoctorAdapter;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.tasks.TaskCallBack;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;

/**
 * 请求/应答信封：DataCommonService 经 HttpUtils 发出的明文和加密请求，后台替身的应答。
 */
public class BackendEnvelopeTest extends AppTestBase {

	private static final String DISPATCH = "https://api.pharmacy.example/mobile/dispatch.do";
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
		// true encrypts the request; ReturnData carries the outcome, message and decrypted data.
		ReturnData ret = service.getReturnData(DISPATCH, login, true);
		assertNotNull(ret);
		assertTrue(ret.getMsg(), ret.isOk());
		JsonArray users = JsonParser.parseString(ret.getData()).getAsJsonArray();
		// The data is an array of users, and the last element is the one checked.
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

	@Test
	public void aReusedImageViewShowsOnlyItsLastUrl() {
		MyDoctorAdapter adapter = new MyDoctorAdapter(context());
		// Pass 0 goes through DisplayImage.displayImage, pass 1 through the adapter's own
		// displayImage.
		for (int way = 0; way < 2; way++) {
			// The nanoTime query makes both URLs new in each pass, so neither is already cached
			// from the pass before.
			String older = "https://api.pharmacy.example/images/p1.png?v=" + System.nanoTime();
			String newer = "https://api.pharmacy.example/images/p2.png?v=" + System.nanoTime();
			ImageView first = new ImageView(context()), reused = new ImageView(context());
			show(adapter, way, first, newer);
			waitFor(() -> first.getDrawable() != null);
			// the row is reused for the cached URL while its earlier download still runs
			show(adapter, way, reused, older);
			show(adapter, way, reused, newer);
			settle(1000);
			// assertSame needs the very same Bitmap instance, so the late older download must not
			// have replaced the cached image.
			assertSame(bitmap(first), bitmap(reused));
		}
	}

	@Test
	public void aFailedUploadStillCallsBack() {
		noNetwork();
		final boolean[] called = {false};
		// The reply starts non-null, so the final assertNull proves the callback itself received
		// null.
		final ReturnData[] reply = {new ReturnData()};
		// A file that does not exist and no server: the upload fails, yet the callback must still
		// run.
		new PersonalService(context()).editPersonal("nick", "1", new File("none.png"), new TaskCallBack<ReturnData>() {
			@Override
			public void callback(ReturnData t) {
				called[0] = true;
				reply[0] = t;
			}
		});
		waitFor(() -> called[0]);
		assertNull(reply[0]);
	}

	private static void show(MyDoctorAdapter adapter, int way, ImageView view, String url) {
		if (way == 0) {
			DisplayImage.displayImage(view, url, R.drawable.product_default);
		} else {
			adapter.displayImage(view, url, R.drawable.product_default);
		}
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static String prefsToken() {
		return context().getSharedPreferences("data", Context.MODE_PRIVATE).getString("token", "");
	}
}
