// Backend stand-in for the app's server (test scope): prescriptions (PrescriptionService, action YM02)
// and the photo upload that submits one (OrderService.submitOrder, YM02/upload, multipart).
// checkStatus "0" waiting (isChecking 1 = locked by a pharmacist), "1" checked (with an order), "2" refused.
package com.jallebex.patient.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PrescriptionApi {

	static void register(BackendServer s) {
		// PrescriptionService.queryPrescriptionAppList: {checkStatus (-1 all), pageNumber} → PrsAppModelList
		s.route("YM02/queryPrescriptionAppList", c -> {
			List<JsonObject> mine = c.state.mine("prescriptions", c.userId());
			mine.sort((a, b) -> State.str(b, "createTime").compareTo(State.str(a, "createTime")));
			String status = c.str("checkStatus");
			List<JsonObject> shown = new ArrayList<JsonObject>();
			for (JsonObject p : mine) {
				if ("-1".equals(status) || status.equals(State.str(p, "checkStatus"))) {
					shown.add(p);
				}
			}
			JsonArray rows = new JsonArray();
			for (JsonObject p : State.page(shown, c.num("pageNumber", 1), 10)) {
				rows.add(model(c.state, p));
			}
			JsonObject data = new JsonObject();
			data.add("userPrsAppModels", rows);
			return data;
		});

		// PrescriptionService.viewPrescriptionAppDeail: {appId} → PrsDetailAppModel{prsAppModel, orderDetails, processStepsModels}
		s.route("YM02/viewPrescriptionAppDeail", c -> {
			JsonObject p = own(c);
			JsonObject order = c.state.find("orders", "orderId", State.str(p, "orderId"));
			JsonObject data = new JsonObject();
			data.add("prsAppModel", model(c.state, p));
			data.add("orderDetails", OrderApi.lines(c.state, order != null ? order : p));
			JsonArray steps = new JsonArray();
			steps.add(step("提交处方", State.str(p, "createTime"), true));
			boolean checked = !"0".equals(State.str(p, "checkStatus"));
			steps.add(step("2".equals(State.str(p, "checkStatus")) ? "p03" : "药师审核", State.str(p, "checkTime"), checked));
			data.add("processStepsModels", steps);
			return data;
		});

		// PrescriptionService.PrescriptionLockingDeail: {appId} → Doctor{pharmacistName, certificateNo, thumbnailPath} checking it
		s.route("YM02/viewCheckingPharmacist", c -> {
			JsonObject p = own(c);
			if (State.num(p, "isChecking") != 1) {
				throw Call.fail("暂无药师审核该处方");
			}
			JsonObject d = new JsonObject();
			d.addProperty("pharmacistName", State.str(p, "pharmacistName"));
			d.addProperty("certificateNo", State.str(p, "certificateNo"));
			d.addProperty("thumbnailPath", State.str(p, "pharmacistThumbnail"));
			return d;
		});

		// PrescriptionService.deleteUserPrs: {appId} → a waiting, unlocked prescription of the user's own is removed
		s.route("YM02/deleteUserPrs", c -> {
			JsonObject p = own(c);
			if (!"0".equals(State.str(p, "checkStatus")) || State.num(p, "prsSource") != 0) {
				throw Call.fail("该处方不能删除");
			}
			if (State.num(p, "isChecking") == 1) {
				throw Call.fail("药师正在审核该处方，暂不能删除");
			}
			c.state.remove("prescriptions", p);
			c.msg = "删除成功";
			return null;
		});

		// OrderService.submitOrder / BuyPhotoActivity (multipart): files imagePath0..3, encrypted
		// {provinceCode, cityCode, userAgent, items?[{productId, quantity}]} → a new waiting prescription and its order awaiting review (OrderApi)
		s.route("YM02/upload", c -> {
			String userId = c.userId();
			JsonArray images = new JsonArray();
			for (int i = 0; i < 4; i++) {
				byte[] file = c.files.get("imagePath" + i);
				if (file != null) {
					JsonObject image = new JsonObject();
					image.addProperty("imagePath", c.state.storeUpload(file));
					images.add(image);
				}
			}
			if (images.size() == 0) {
				throw Call.fail("请上传处方图片");
			}
			JsonObject user = c.need();
			JsonObject p = new JsonObject();
			String appId = c.state.nextId("rx");
			p.addProperty("appId", appId);
			p.addProperty("userId", userId);
			p.addProperty("prescripNo", "CF" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + appId.substring(2));
			p.addProperty("checkStatus", "0");
			p.addProperty("isChecking", 0);
			p.addProperty("prsSource", 0);
			p.addProperty("createTime", State.now());
			p.addProperty("patientName", State.str(user, "displayName"));
			p.addProperty("sex", "1".equals(State.str(user, "sex")) ? "男" : "女");
			p.addProperty("provinceCode", c.str("provinceCode"));
			p.addProperty("cityCode", c.str("cityCode"));
			p.addProperty("userAgent", c.str("userAgent"));
			p.add("imageModels", images);
			JsonArray lines = new JsonArray();
			for (JsonElement e : c.arr("items")) {
				String sku = State.str(e.getAsJsonObject(), "productId");
				JsonObject line = new JsonObject();
				line.addProperty("orderDetailId", c.state.nextId("od"));
				line.addProperty("sku", sku);
				line.addProperty("amount", State.num(e.getAsJsonObject(), "quantity"));
				lines.add(line);
				for (JsonObject item : c.state.mine("cart", userId)) {
					if (sku.equals(State.str(item, "sku"))) {
						c.state.remove("cart", item);
					}
				}
			}
			p.add("lines", lines);
			c.state.list("prescriptions").add(p);
			OrderApi.awaitingReview(c, p);
			c.msg = "处方已提交，请等待药师审核";
			return null;
		});
	}

	private static JsonObject own(Call c) {
		JsonObject p = c.state.find("prescriptions", "appId", c.str("appId"));
		if (p == null || !c.userId().equals(State.str(p, "userId"))) {
			throw Call.fail("处方不存在");
		}
		return p;
	}

	/** PrsAppModel of a record; isOrderConfirm is "1" once its order has left 05 (to confirm). */
	private static JsonObject model(State state, JsonObject p) {
		JsonObject m = State.copy(p);
		m.remove("lines");
		m.remove("userId");
		JsonObject order = state.find("orders", "orderId", State.str(p, "orderId"));
		m.addProperty("orderId", State.str(p, "orderId"));
		m.addProperty("isOrderConfirm", order != null && !"05".equals(State.str(order, "appOrderStatusCode")) ? "1" : "0");
		return m;
	}

	private static JsonObject step(String name, String time, boolean done) {
		JsonObject s = new JsonObject();
		s.addProperty("stepName", name);
		s.addProperty("processTime", done ? time : "");
		s.addProperty("flag", done ? "1" : "0");
		return s;
	}
}
