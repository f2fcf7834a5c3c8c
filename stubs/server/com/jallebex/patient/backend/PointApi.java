// Backend stand-in for the app's server (test scope): the user's points (PointService).
package com.jallebex.patient.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class PointApi {

	static void register(BackendServer s) {
		// PointService.fetchPointModel: {isDeposit "" all | "1" in | "0" out, pageNumber} → {userPoint, consumePoint, pointBalanceDetailModels}
		s.route("YM01/queryUserPointBalanceList", c -> {
			JsonObject user = c.need();
			List<JsonObject> all = c.state.mine("pointRecords", c.userId());
			List<JsonObject> shown = new ArrayList<JsonObject>();
			int consumed = 0;
			for (JsonObject r : all) {
				if ("0".equals(State.str(r, "isDeposit"))) {
					consumed += Math.abs(State.num(r, "pointValue"));
				}
				if (c.str("isDeposit").isEmpty() || c.str("isDeposit").equals(State.str(r, "isDeposit"))) {
					shown.add(r);
				}
			}
			shown.sort((a, b) -> State.str(b, "consumeTime").compareTo(State.str(a, "consumeTime")));
			JsonObject data = new JsonObject();
			data.addProperty("userPoint", State.num(user, "userPoint"));
			data.addProperty("consumePoint", consumed);
			data.add("pointBalanceDetailModels", State.array(State.page(shown, c.num("pageNumber", 1), 10)));
			return data;
		});
	}

	/** Adds a point record and moves the user's balance. */
	static void record(Call c, String item, int value, String voucherNo) {
		JsonObject user = c.need();
		int balance = State.num(user, "userPoint") + value;
		user.addProperty("userPoint", balance);
		JsonObject r = new JsonObject();
		r.addProperty("pointBalanceId", c.state.nextId("pt"));
		r.addProperty("userId", State.str(user, "id"));
		r.addProperty("consumeItem", item);
		r.addProperty("consumeTime", State.now());
		r.addProperty("voucherNo", voucherNo);
		r.addProperty("pointValue", value);
		r.addProperty("balance", balance);
		r.addProperty("isDeposit", value >= 0 ? "1" : "0");
		r.addProperty("consumeType", value >= 0 ? "1" : "0");
		r.addProperty("description", item);
		c.state.list("pointRecords").add(r);
	}
}
