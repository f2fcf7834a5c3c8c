// Backend stand-in for the app's server (test scope): the medicine box (MedicineBoxService):
// medicines bought (from the user's received orders) and medicines followed.
package com.jallebex.patient.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

class BoxApi {

	static void register(BackendServer s) {
		// MedicineBoxService.fetchProducts("emption") → [box Product] of orders sent or received (10, 20, 30)
		s.route("/appOrdList/getOrderItems.do", c -> {
			Set<String> skus = new LinkedHashSet<String>();
			for (JsonObject o : c.state.mine("orders", c.userId())) {
				if (Arrays.asList("10", "20", "30").contains(State.str(o, "appOrderStatusCode"))) {
					for (JsonElement line : o.getAsJsonArray("lines")) {
						skus.add(State.str(line.getAsJsonObject(), "sku"));
					}
				}
			}
			return products(c, skus);
		});

		// MedicineBoxService.fetchProducts("concern") → [box Product] followed
		s.route("/appOrdList/queryUserFollowCommodities.do", c -> {
			Set<String> skus = new LinkedHashSet<String>();
			for (JsonObject f : c.state.mine("follows", c.userId())) {
				skus.add(State.str(f, "sku"));
			}
			return products(c, skus);
		});
	}

	// the box screen puts the host in front of imagePath itself, so the path stays relative here
	private static JsonArray products(Call c, Set<String> skus) {
		JsonArray out = new JsonArray();
		for (String sku : skus) {
			JsonObject p = c.state.product(sku);
			if (p != null) {
				JsonObject o = ProductApi.product(c, p);
				o.addProperty("imagePath", State.str(p, "imagePath"));
				out.add(o);
			}
		}
		return out;
	}
}
