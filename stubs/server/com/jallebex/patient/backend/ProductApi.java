// Backend stand-in for the app's server (test scope): catalogue calls of ProductService and
// ProductDetaService (search, hot and recent search words, detail, sellability, follows).
package com.jallebex.patient.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ProductApi {

	/** Products on one page of searchCommodity.do (the app sends only the page number). */
	static final int PAGE_SIZE = 6;

	static void register(BackendServer s) {
		// ProductService.fetchProductsByKeyWord: {keyWord, pageCount, sort "0"|"1"} → [Product]; a user's keyword joins their history
		s.route("/appOrdList/searchCommodity.do", c -> {
			String keyWord = c.str("keyWord").trim();
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonElement e : c.state.list("products")) {
				JsonObject p = e.getAsJsonObject();
				if (keyWord.isEmpty() || (State.str(p, "commodityName") + State.str(p, "commonName") + State.str(p, "manufacturer")).contains(keyWord)) {
					found.add(p);
				}
			}
			if ("1".equals(c.str("sort"))) {
				Collections.reverse(found);
			}
			if (c.user() != null && !keyWord.isEmpty()) {
				remember(c, keyWord);
			}
			return products(c, State.page(found, c.num("pageCount", 1), PAGE_SIZE));
		});

		// ProductService.fetchProducts: {pageCount} → [Product] of the aid projects (tumour drugs)
		s.route("/appOrdList/moreTumorDrugList.do", c -> {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonElement e : c.state.list("products")) {
				if (!State.str(e.getAsJsonObject(), "projectShortName").isEmpty()) {
					found.add(e.getAsJsonObject());
				}
			}
			return products(c, State.page(found, c.num("pageCount", 1), 10));
		});

		// ProductService.getSearchWords → {userSearchList:[{keyword}] latest first, hotSearchList:[{keyword}]}
		s.route("/appOrdList/querySearchKeyword.do", c -> {
			JsonArray mine = new JsonArray();
			if (c.user() != null) {
				List<JsonObject> history = c.state.mine("searchHistory", c.userId());
				Collections.reverse(history);
				for (JsonObject w : history) {
					mine.add(word(State.str(w, "keyword")));
				}
			}
			JsonArray hot = new JsonArray();
			for (JsonElement w : c.state.list("hotSearchWords")) {
				hot.add(word(w.getAsString()));
			}
			JsonObject data = new JsonObject();
			data.add("userSearchList", mine);
			data.add("hotSearchList", hot);
			return data;
		});

		// ProductService.deleteSearchWords: clears the user's history
		s.route("/appOrdList/deleteSearchHistory.do", c -> {
			for (JsonObject w : c.state.mine("searchHistory", c.userId())) {
				c.state.remove("searchHistory", w);
			}
			return null;
		});

		// ProductDetaService.fetchProducts: {sku} → [ProductDetail]
		s.route("/appOrdList/getOrderCmdDetail.do", c -> {
			JsonObject p = c.state.product(c.str("sku"));
			JsonArray out = new JsonArray();
			if (p != null) {
				JsonObject d = product(c, p);
				d.addProperty("content", State.str(p, "content"));
				out.add(d);
			}
			return out;
		});

		// ProductDetaService.fetchProductsCanSell: {sku} → {isSearch "1" when it can be bought here}
		s.route("/appOrdList/viewMedicineDetail.do", c -> {
			JsonObject p = c.state.product(c.str("sku"));
			if (p == null) {
				throw Call.fail("商品不存在");
			}
			JsonObject data = new JsonObject();
			data.addProperty("isSearch", State.str(p, "saleable"));
			return data;
		});

		// ProductService.addCollection / deleteCollection: {sku}
		s.route("/appOrdList/userFollowCommodity.do", c -> {
			follow(c, c.str("sku"));
			return null;
		});
		s.route("/appOrdList/userCancelFollowCommodity.do", c -> {
			JsonObject f = followOf(c, c.str("sku"));
			if (f != null) {
				c.state.remove("follows", f);
			}
			return null;
		});

		// ProductService.addCollections: data [{sku}, …]
		s.route("/appOrdList/userFollowMultiCommodity.do", c -> {
			for (JsonElement e : c.arr("data")) {
				follow(c, State.str(e.getAsJsonObject(), "sku"));
			}
			return null;
		});
	}

	/** A catalogue product as the lists read it (Product fields, full image URL, the caller's followFlag). */
	static JsonObject product(Call c, JsonObject p) {
		JsonObject o = new JsonObject();
		for (String key : new String[] {"sku", "commodityName", "commonName", "spec", "unit", "manufacturer", "category", "projectShortName", "drugForm", "price"}) {
			o.add(key, p.get(key));
		}
		o.addProperty("imagePath", State.img(State.str(p, "imagePath")));
		o.addProperty("followFlag", c.user() != null && followOf(c, State.str(p, "sku")) != null ? "true" : "false");
		return o;
	}

	private static JsonArray products(Call c, List<JsonObject> items) {
		JsonArray out = new JsonArray();
		for (JsonObject p : items) {
			out.add(product(c, p));
		}
		return out;
	}

	static JsonObject followOf(Call c, String sku) {
		for (JsonObject f : c.state.mine("follows", c.userId())) {
			if (sku.equals(State.str(f, "sku"))) {
				return f;
			}
		}
		return null;
	}

	private static void follow(Call c, String sku) {
		if (c.state.product(sku) == null) {
			throw Call.fail("商品不存在");
		}
		if (followOf(c, sku) == null) {
			JsonObject f = new JsonObject();
			f.addProperty("userId", c.userId());
			f.addProperty("sku", sku);
			c.state.list("follows").add(f);
		}
	}

	private static void remember(Call c, String keyWord) {
		for (JsonObject w : c.state.mine("searchHistory", c.userId())) {
			if (keyWord.equals(State.str(w, "keyword"))) {
				c.state.remove("searchHistory", w);
			}
		}
		JsonObject w = new JsonObject();
		w.addProperty("userId", c.userId());
		w.addProperty("keyword", keyWord);
		c.state.list("searchHistory").add(w);
	}

	private static JsonObject word(String keyword) {
		JsonObject o = new JsonObject();
		o.addProperty("keyword", keyword);
		return o;
	}
}
