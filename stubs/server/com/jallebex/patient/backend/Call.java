// Backend stand-in for the app's server (test scope): one request as the handlers see it.
// Form fields token, data, action, method and the uploaded files; data is JSON text, or
// CryptUtils-encrypted JSON (then the reply's data is encrypted too).
package com.jallebex.patient.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.utils.CryptUtils;

import java.util.Map;

public class Call {

	/** Thrown by a handler for a not-ok reply; its message is the reply's msg. */
	public static class Fail extends RuntimeException {
		public Fail(String msg) {
			super(msg);
		}
	}

	public final State state;
	public final String path;
	public final Map<String, String> form;
	public final Map<String, byte[]> files;
	/** The request's data, parsed: an object, an array, or an empty object when none was sent. */
	public final JsonElement data;
	/** True when data came encrypted. */
	public final boolean encrypted;
	/** The caller's token; login sets the new one. */
	public String token;
	/** The reply's msg. */
	public String msg = "操作成功";
	/** Set by a handler that answers with a web page instead of the envelope. */
	public String html;

	private JsonObject user;

	Call(State state, String path, Map<String, String> form, Map<String, byte[]> files) {
		this.state = state;
		this.path = path;
		this.form = form;
		this.files = files;
		this.token = form.get("token") == null ? "" : form.get("token");
		this.user = state.userByToken(token);
		JsonElement parsed = null;
		boolean enc = false;
		String text = form.get("data");
		if (text != null && !text.trim().isEmpty()) {
			parsed = parse(text);
			if (parsed == null) {
				parsed = parse(CryptUtils.decryptString(text, DataCommonService.KEY));
				enc = true;
			}
		}
		this.data = parsed != null ? parsed : new JsonObject();
		this.encrypted = enc;
	}

	private static JsonElement parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			JsonElement e = JsonParser.parseString(text);
			return e.isJsonObject() || e.isJsonArray() ? e : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The user of the token, or null when anonymous. */
	public JsonObject user() {
		return user;
	}

	/** The user of the token; a not-ok reply "请先登录" when the token is unknown. */
	public JsonObject need() {
		if (user == null) {
			throw new Fail("请先登录");
		}
		return user;
	}

	/** Logs the call in as this user with this token (login). */
	public void signIn(JsonObject user, String token) {
		this.user = user;
		this.token = token;
	}

	public String userId() {
		return State.str(need(), "id");
	}

	/** A field of data (or a form field), as text; "" when absent. */
	public String str(String key) {
		if (data.isJsonObject()) {
			JsonElement e = data.getAsJsonObject().get(key);
			if (e != null && !e.isJsonNull()) {
				return e.isJsonPrimitive() ? e.getAsString() : e.toString();
			}
		}
		String f = form.get(key);
		return f == null ? "" : f;
	}

	public int num(String key, int def) {
		try {
			return (int) Double.parseDouble(str(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public JsonObject obj() {
		return data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
	}

	public JsonArray arr(String key) {
		if (data.isJsonArray()) {
			return data.getAsJsonArray();
		}
		JsonElement e = obj().get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	public static Fail fail(String msg) {
		return new Fail(msg);
	}
}
