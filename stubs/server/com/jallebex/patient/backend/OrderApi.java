// Backend stand-in for the app's server (test scope): orders (OrderService, action YM03).
// An order record keeps its status code, lines {orderDetailId, sku, amount, unitPrice, discountAmount,
// directions}, delivery and payment fields, and stepTimes (one time per progress step done).
package com.jallebex.patient.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

class OrderApi {

	static void register(BackendServer s) {
		// OrderService.fetchOrderModel: {appOrderStatusCode ("-1" all), pageNumber} → OrderModel
		s.route("YM03/queryOrderAppList", c -> {
			List<JsonObject> mine = c.state.mine("orders", c.userId());
			mine.sort((a, b) -> State.str(b, "orderTime").compareTo(State.str(a, "orderTime")));
			String status = c.str("appOrderStatusCode");
			List<JsonObject> shown = new ArrayList<JsonObject>();
			for (JsonObject o : mine) {
				if ("-1".equals(status) || status.equals(State.str(o, "appOrderStatusCode"))) {
					shown.add(o);
				}
			}
			JsonArray rows = new JsonArray();
			for (JsonObject o : State.page(shown, c.num("pageNumber", 1), 10)) {
				JsonObject row = new JsonObject();
				row.addProperty("orderId", State.str(o, "orderId"));
				row.addProperty("orderNo", State.str(o, "orderNo"));
				row.addProperty("appOrderStatusCode", State.str(o, "appOrderStatusCode"));
				row.addProperty("appOrderStatusName", statusName(State.str(o, "appOrderStatusCode")));
				row.addProperty("actualAmount", amounts(c.state, o)[2]);
				row.add("orderDetails", lines(c.state, o));
				rows.add(row);
			}
			JsonObject data = new JsonObject();
			data.add("orderListModels", rows);
			return data;
		});

		// OrderService.fetchOrderViewModel: {orderId} → OrderViewModel
		s.route("YM03/viewOrderAppDeail", c -> view(c.state, own(c, c.str("orderId"))));

		// OrderService.fetchOrderConfirmDetail: {orderNo} → [OrderDetailsDt] (pay method code, the user's points, order region)
		s.route("YM03/getOrderDetailbyId", c -> {
			JsonObject o = own(c, c.str("orderNo"));
			JsonObject d = new JsonObject();
			d.addProperty("orderNo", State.str(o, "orderNo"));
			d.addProperty("statusN", State.str(o, "appOrderStatusCode"));
			d.addProperty("payMethod", State.str(o, "payMethod"));
			d.addProperty("receiver", State.str(o, "receiver"));
			d.addProperty("mobile", State.str(o, "receiverMobile"));
			d.addProperty("fullAddress", State.str(o, "fullAddress"));
			d.addProperty("provinceCode", State.str(o, "provinceCode"));
			d.addProperty("cityCode", State.str(o, "cityCode"));
			d.addProperty("predictFreightTime", State.str(o, "predictFreightTime"));
			d.addProperty("actualAmount", amounts(c.state, o)[2].toPlainString());
			d.addProperty("userPoint", State.num(c.need(), "userPoint"));
			JsonArray out = new JsonArray();
			out.add(d);
			return out;
		});

		// OrderService.confirmOrder: OrderConfirmParam{items[{orderNo,id,amount}], addressId, freightType, payMethod,
		// predictFreightDate, couponId, orderNo (the order id), orderAmount, consumePoint} → order 05 → 10
		s.route("YM03/userConfirmOrder", c -> {
			JsonObject o = own(c, c.str("orderNo"));
			if (!"05".equals(State.str(o, "appOrderStatusCode"))) {
				throw Call.fail("该订单不是待确认订单");
			}
			JsonObject address = c.state.find("addresses", "idex", c.str("addressId"));
			if (address == null || !c.userId().equals(State.str(address, "userId"))) {
				throw Call.fail("请选择收货地址");
			}
			JsonArray kept = new JsonArray();
			for (JsonElement e : o.getAsJsonArray("lines")) {
				JsonObject line = e.getAsJsonObject();
				int amount = State.num(line, "amount");
				for (JsonElement i : c.arr("items")) {
					if (State.str(line, "orderDetailId").equals(State.str(i.getAsJsonObject(), "id"))) {
						amount = Math.min(amount, State.num(i.getAsJsonObject(), "amount"));
					}
				}
				if (amount > 0) {
					BigDecimal discount = State.dec(line, "discountAmount").multiply(new BigDecimal(amount))
							.divide(State.dec(line, "amount"), 2, RoundingMode.HALF_UP);
					line.addProperty("discountAmount", discount);
					line.addProperty("amount", amount);
					kept.add(line);
				}
			}
			if (kept.size() == 0) {
				throw Call.fail("请选择药品");
			}
			BigDecimal couponAmount = BigDecimal.ZERO;
			if (!c.str("couponId").isEmpty()) {
				JsonObject coupon = c.state.find("coupons", "id", c.str("couponId"));
				if (coupon == null || !c.userId().equals(State.str(coupon, "userId")) || coupon.get("used").getAsBoolean()) {
					throw Call.fail("优惠券不可用");
				}
				coupon.addProperty("used", true);
				couponAmount = State.dec(coupon, "amount");
			}
			int points = c.str("consumePoint").isEmpty() ? 0 : new BigDecimal(c.str("consumePoint")).intValue();
			if (points > State.num(c.need(), "userPoint")) {
				throw Call.fail("积分不足");
			}
			o.add("lines", kept);
			o.addProperty("couponId", c.str("couponId"));
			o.addProperty("couponAmount", couponAmount);
			o.addProperty("consumePoint", points);
			o.addProperty("consumeAmount", new BigDecimal(points).multiply(State.dec(c.state.singleton("pointRatio"), "exchangeRatioLimit")).setScale(2, RoundingMode.DOWN));
			if (points > 0) {
				PointApi.record(c, "积分抵扣", -points, State.str(o, "orderNo"));
			}
			o.addProperty("payMethod", c.str("payMethod"));
			o.addProperty("freightType", c.str("freightType"));
			o.addProperty("predictFreightTime", c.str("predictFreightDate"));
			o.addProperty("addressId", State.str(address, "idex"));
			o.addProperty("receiver", State.str(address, "name"));
			o.addProperty("receiverMobile", State.str(address, "mobile"));
			o.addProperty("fullAddress", State.str(AccountApi.address(c.state, address), "fullAddress"));
			o.addProperty("provinceCode", State.str(address, "provinceCode"));
			o.addProperty("cityCode", State.str(address, "cityCode"));
			step(o, "10");
			c.msg = "订单确认成功";
			return null;
		});

		// OrderService.cancelOrderItem: {orderNo} → 40 (from 01, 05 or 10; points and coupon given back)
		s.route("YM03/userCancelOrder", c -> {
			JsonObject o = own(c, c.str("orderNo"));
			if (!"01 05 10".contains(State.str(o, "appOrderStatusCode"))) {
				throw Call.fail("该订单不能取消");
			}
			int points = State.num(o, "consumePoint");
			if (points > 0) {
				PointApi.record(c, "取消订单退回积分", points, State.str(o, "orderNo"));
				o.addProperty("consumePoint", 0);
				o.addProperty("consumeAmount", 0);
			}
			JsonObject coupon = c.state.find("coupons", "id", State.str(o, "couponId"));
			if (coupon != null) {
				coupon.addProperty("used", false);
				o.addProperty("couponAmount", 0);
			}
			step(o, "40");
			c.msg = "订单已取消";
			return null;
		});

		// OrderService.saveOrderReview: {orderId, orderReviewModels[…]} → 20 → 30
		s.route("YM03/saveOrderReview", c -> {
			JsonObject o = own(c, c.str("orderId"));
			if (!"20".equals(State.str(o, "appOrderStatusCode"))) {
				throw Call.fail("该订单不能评价");
			}
			o.add("reviews", c.arr("orderReviewModels"));
			o.addProperty("appOrderStatusCode", "30");
			c.msg = "评价成功";
			return null;
		});
	}

	/** The order awaiting review (01) that an upload of prescription photos creates, with the prescription's lines. */
	static void awaitingReview(Call c, JsonObject prescription) {
		JsonObject o = new JsonObject();
		String orderId = c.state.nextId("o");
		o.addProperty("orderId", orderId);
		o.addProperty("orderNo", "DD" + State.now().substring(0, 10).replace("-", "") + orderId.substring(1));
		o.addProperty("userId", c.userId());
		o.addProperty("appOrderStatusCode", "01");
		o.addProperty("orderTime", State.now());
		o.addProperty("appId", State.str(prescription, "appId"));
		String project = "";
		JsonArray lines = new JsonArray();
		for (JsonElement e : prescription.getAsJsonArray("lines")) {
			JsonObject line = State.copy(e.getAsJsonObject());
			JsonObject p = c.state.product(State.str(line, "sku"));
			line.add("unitPrice", p.get("price"));
			line.addProperty("discountAmount", 0);
			line.addProperty("directions", "");
			project = State.str(p, "projectShortName");
			lines.add(line);
		}
		o.addProperty("projectShortName", project);
		for (String key : new String[] {"payMethod", "predictFreightTime", "receiver", "receiverMobile", "fullAddress", "addressId", "couponId"}) {
			o.addProperty(key, "");
		}
		o.addProperty("provinceCode", State.str(prescription, "provinceCode"));
		o.addProperty("cityCode", State.str(prescription, "cityCode"));
		for (String key : new String[] {"couponAmount", "consumePoint", "consumeAmount"}) {
			o.addProperty(key, 0);
		}
		o.add("lines", lines);
		JsonArray times = new JsonArray();
		times.add(State.now());
		o.add("stepTimes", times);
		c.state.list("orders").add(o);
	}

	/** The user's order by id or number. */
	static JsonObject own(Call c, String idOrNo) {
		for (JsonObject o : c.state.mine("orders", c.userId())) {
			if (idOrNo.equals(State.str(o, "orderId")) || idOrNo.equals(State.str(o, "orderNo"))) {
				return o;
			}
		}
		throw Call.fail("订单不存在");
	}

	private static void step(JsonObject o, String status) {
		o.addProperty("appOrderStatusCode", status);
		o.getAsJsonArray("stepTimes").add(State.now());
	}

	/** OrderViewModel of an order. */
	static JsonObject view(State state, JsonObject o) {
		String status = State.str(o, "appOrderStatusCode");
		BigDecimal[] sums = amounts(state, o);
		JsonObject v = new JsonObject();
		for (String key : new String[] {"orderId", "orderNo", "orderTime", "predictFreightTime", "receiver", "receiverMobile", "fullAddress", "appId", "projectShortName"}) {
			v.addProperty(key, State.str(o, key));
		}
		v.addProperty("appOrderStatusCode", status);
		v.addProperty("appOrderStatusName", statusName(status));
		v.addProperty("payMethod", payName(State.str(o, "payMethod")));
		v.addProperty("couponAmount", State.dec(o, "couponAmount"));
		v.addProperty("specialAmount", sums[1]);
		v.addProperty("totalAmount", sums[0]);
		v.addProperty("actualAmount", sums[2]);
		v.addProperty("consumePoint", State.dec(o, "consumePoint"));
		v.addProperty("consumeAmount", State.dec(o, "consumeAmount"));
		v.add("orderDetails", lines(state, o));
		v.add("processStepsModels", steps(o));
		JsonArray reviews = o.has("reviews") ? o.getAsJsonArray("reviews").deepCopy() : new JsonArray();
		if (reviews.size() == 0) {
			for (JsonElement e : state.list("reviewIndexes")) {
				JsonObject r = State.copy(e.getAsJsonObject());
				r.addProperty("orderId", State.str(o, "orderId"));
				r.addProperty("score", 0);
				r.addProperty("reviewDescription", "");
				reviews.add(r);
			}
		}
		v.add("orderReviewModels", reviews);
		return v;
	}

	/** The lines as OrderDetailModel reads them. */
	static JsonArray lines(State state, JsonObject order) {
		JsonArray out = new JsonArray();
		for (JsonElement e : order.getAsJsonArray("lines")) {
			JsonObject line = e.getAsJsonObject();
			JsonObject p = state.product(State.str(line, "sku"));
			JsonObject d = new JsonObject();
			d.addProperty("orderDetailId", State.str(line, "orderDetailId"));
			d.addProperty("sku", State.str(line, "sku"));
			d.addProperty("medName", State.str(p, "commodityName"));
			d.addProperty("commonName", State.str(p, "commonName"));
			d.addProperty("imagePath", State.img(State.str(p, "imagePath")));
			d.addProperty("spec", State.str(p, "spec"));
			d.addProperty("unit", State.str(p, "unit"));
			d.addProperty("drugForm", State.str(p, "drugForm"));
			d.addProperty("projectShortName", State.str(p, "projectShortName"));
			d.addProperty("amount", State.num(line, "amount"));
			d.addProperty("unitPrice", line.has("unitPrice") ? State.dec(line, "unitPrice") : State.dec(p, "price"));
			d.addProperty("discountAmount", State.dec(line, "discountAmount"));
			d.addProperty("directions", State.str(line, "directions"));
			out.add(d);
		}
		return out;
	}

	/** {total, special, actual}: actual = total − special − coupon − points, not below 0. */
	static BigDecimal[] amounts(State state, JsonObject o) {
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal special = BigDecimal.ZERO;
		for (JsonElement e : lines(state, o)) {
			JsonObject d = e.getAsJsonObject();
			total = total.add(State.dec(d, "unitPrice").multiply(State.dec(d, "amount")));
			special = special.add(State.dec(d, "discountAmount"));
		}
		BigDecimal actual = total.subtract(special).subtract(State.dec(o, "couponAmount")).subtract(State.dec(o, "consumeAmount"));
		return new BigDecimal[] {total.setScale(2, RoundingMode.HALF_UP), special.setScale(2, RoundingMode.HALF_UP),
				actual.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)};
	}

	private static JsonArray steps(JsonObject o) {
		boolean cancelled = "40".equals(State.str(o, "appOrderStatusCode"));
		String[] names = cancelled ? new String[] {"提交处方", "药师审核", "已取消"} : new String[] {"提交处方", "药师审核", "确认订单", "已付款"};
		JsonArray times = o.getAsJsonArray("stepTimes");
		JsonArray out = new JsonArray();
		for (int i = 0; i < names.length; i++) {
			boolean done = cancelled || i < times.size();
			int t = cancelled && i == names.length - 1 ? times.size() - 1 : Math.min(i, times.size() - 1);
			JsonObject step = new JsonObject();
			step.addProperty("stepName", names[i]);
			step.addProperty("processTime", done && t >= 0 ? times.get(t).getAsString() : "");
			step.addProperty("flag", done ? "1" : "0");
			out.add(step);
		}
		return out;
	}

	static String statusName(String code) {
		switch (code) {
			case "01": return "待审核";
			case "05": return "待确认";
			case "10": return "待收货";
			case "20": return "待评价";
			case "30": return "已评价";
			case "40": return "已取消";
			default: return "";
		}
	}

	private static String payName(String code) {
		switch (code) {
			case "01": return "现金";
			case "02": return "刷卡";
			case "11": return "银联";
			case "12": return "网上银行";
			case "21": return "金融支付";
			default: return "";
		}
	}
}
