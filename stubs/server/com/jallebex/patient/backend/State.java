// Backend stand-in for the app's server (test scope): the in-memory state, seeded from seed.json
// (beside this class on the class path). Collections are Gson JsonArrays of JsonObjects under the seed's
// top-level names; records owned by a user carry "userId". Tests read it through the accessors below.
package com.jallebex.patient.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class State {

	/** Host the replies put in front of image paths (every host of the app is this backend). */
	public static final String HOST = "http://api.pharmacy.example";

	/** The ready user of the seed. */
	public static final String READY_MOBILE = "13800000001";
	public static final String READY_PASSWORD = "123456";

	private JsonObject root;
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** mobile → useFor of the last SMS code checked right, until register / password reset uses it */
	final Map<String, String> verified = new HashMap<String, String>();
	private final Random random = new Random();
	private int seq;

	public State() {
		reset();
	}

	/** Back to the seed: drops tokens, SMS codes, uploads and every change. */
	public synchronized void reset() {
		try (Reader in = new InputStreamReader(State.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(in).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("seed.json not readable", e);
		}
		tokens.clear();
		smsCodes.clear();
		uploads.clear();
		verified.clear();
		seq = 1000;
	}

	// ---------------------------------------------------------------- for tests

	/** A seed collection by name, e.g. "orders", "cart", "prescriptions", "feedback", "addresses". */
	public synchronized JsonArray list(String name) {
		JsonElement e = root.get(name);
		if (e == null) {
			e = new JsonArray();
			root.add(name, e);
		}
		return e.getAsJsonArray();
	}

	/** The records of a collection that belong to the user. */
	public synchronized List<JsonObject> mine(String name, String userId) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : list(name)) {
			if (userId.equals(str(e.getAsJsonObject(), "userId"))) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	/** The first record of a collection whose key has this value, or null. */
	public synchronized JsonObject find(String name, String key, String value) {
		for (JsonElement e : list(name)) {
			if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	public JsonObject userByMobile(String mobile) {
		return find("users", "mobile", mobile);
	}

	public JsonObject readyUser() {
		return userByMobile(READY_MOBILE);
	}

	public String readyUserId() {
		return str(readyUser(), "id");
	}

	/** The last SMS code sent to a mobile, or null. */
	public synchronized String lastSmsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	public synchronized JsonObject singleton(String name) {
		return root.getAsJsonObject(name);
	}

	// ---------------------------------------------------------------- for handlers

	JsonObject userByToken(String token) {
		String id = token == null ? null : tokens.get(token);
		return id == null ? null : find("users", "id", id);
	}

	String issueToken(String userId) {
		String token = "tk" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		tokens.put(token, userId);
		return token;
	}

	String sendSms(String mobile) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		smsCodes.put(mobile, code);
		return code;
	}

	String nextId(String prefix) {
		return prefix + (++seq);
	}

	/** Keeps uploaded bytes and gives their full URL on this backend. */
	String storeUpload(byte[] bytes) {
		String path = "/upload/" + nextId("f") + ".png";
		uploads.put(path, bytes);
		return HOST + path;
	}

	byte[] upload(String path) {
		synchronized (this) {
			return uploads.get(path);
		}
	}

	JsonObject product(String sku) {
		return find("products", "sku", sku);
	}

	void remove(String name, JsonObject record) {
		list(name).remove(record);
	}

	// ---------------------------------------------------------------- JSON helpers

	public static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		if (e == null || e.isJsonNull()) {
			return "";
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public static BigDecimal dec(JsonObject o, String key) {
		String s = str(o, key);
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static int num(JsonObject o, String key) {
		return dec(o, key).intValue();
	}

	/** Full image URL of a seed path such as /images/p1.png (full URLs pass as they are). */
	public static String img(String path) {
		return path == null || path.isEmpty() || path.startsWith("http") ? path : HOST + path;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static JsonObject copy(JsonObject o) {
		return o.deepCopy();
	}

	/** A page (1-based) of a list. */
	static <T> List<T> page(List<T> all, int pageNumber, int size) {
		int from = Math.max(0, (Math.max(pageNumber, 1) - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	static JsonArray array(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		for (JsonObject o : items) {
			a.add(o);
		}
		return a;
	}
}
