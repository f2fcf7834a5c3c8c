// Backend stand-in for the app's server (test scope): home screen calls (banners, activity list,
// point ratio, push messages, health articles, pharmacies).
package com.jallebex.patient.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class HomeApi {

	static void register(BackendServer s) {
		// HomeService.fetchBanners: data [Banners{bannerId,title,image,redirectWay}]
		s.route("/appActivity/getBanner.do", c -> c.state.list("banners"));

		// HomeService.fetchActivities (GET): data [Activities]
		s.route("/appActivity/getActivityList.do", c -> c.state.list("activities"));

		// HomeService.fetvchPioint: data {exchangeRatio, exchangeRatioLimit}
		s.route("YM01/getPointExchangeRatio", c -> c.state.singleton("pointRatio"));

		// HomeService.getUserPushNews: {pageCount} → [Message{uid,content,createTime,status,parameters}], newest first
		s.route("YM01/getUserPushMessage", c -> {
			List<JsonObject> mine = c.state.mine("messages", c.userId());
			mine.sort((a, b) -> Long.compare(State.dec(b, "createTime").longValue(), State.dec(a, "createTime").longValue()));
			return State.array(State.page(mine, c.num("pageCount", 1), 10));
		});

		// HomeFragment / NewsListActivity setNewsRead: {pushMessageId}
		s.route("YM01/updatePushMessageReaded", c -> {
			JsonObject msg = c.state.find("messages", "uid", c.str("pushMessageId"));
			if (msg == null || !c.userId().equals(State.str(msg, "userId"))) {
				throw Call.fail("消息不存在");
			}
			msg.addProperty("status", "1");
			return null;
		});

		// HealthService.fetchHealthData: {manner "03"|"04", pageNumber} → [Health]
		s.route("/appActivity/queryHealthChannelList.do", c -> {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonElement e : c.state.list("health")) {
				if (c.str("manner").equals(State.str(e.getAsJsonObject(), "manner"))) {
					found.add(e.getAsJsonObject());
				}
			}
			return State.array(State.page(found, c.num("pageNumber", 1), 10));
		});

		// PharmacyService.fetchPharmacyList: data [Pharmacy with sellerServiceModels]
		s.route("/appDrugstore/querySellerList.do", c -> c.state.list("pharmacies"));

		// PharmacyService.fetchPharmacy: {latitude, longtitude, cityCode} → the nearest pharmacy of the city, or {}
		s.route("/appDrugstore/queryNearSeller.do", c -> {
			JsonObject best = null;
			double bestDistance = Double.MAX_VALUE;
			for (JsonElement e : c.state.list("pharmacies")) {
				JsonObject p = e.getAsJsonObject();
				if (!c.str("cityCode").equals(State.str(p, "cityCode"))) {
					continue;
				}
				double d = distance(c, p);
				if (best == null || d < bestDistance) {
					best = p;
					bestDistance = d;
				}
			}
			return best != null ? best : new JsonObject();
		});

		// UpDataTools.UpDataToolsType: {versionCode, versionName, url}, not newer than the app (versionCode 1)
		s.route("/appVersion/getLatestVersion.do", c -> c.state.singleton("version"));

		// HomeFragment banner tap opens this page in a web view
		s.route("/appActivity/getBannerDetailById.do", c -> {
			JsonObject b = c.state.find("banners", "bannerId", c.str("id"));
			c.html = "<html><body><h3>" + State.str(b, "title") + "</h3><img src='" + State.str(b, "image") + "'/></body></html>";
			return null;
		});
	}

	// the caller's position is {latitude, longtitude} (the app's spelling); the sum of differences orders them
	private static double distance(Call c, JsonObject p) {
		try {
			double lat = Double.parseDouble(c.str("latitude"));
			double lng = Double.parseDouble(c.str("longtitude"));
			return Math.abs(lat - State.dec(p, "latitude").doubleValue()) + Math.abs(lng - State.dec(p, "longitude").doubleValue());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
