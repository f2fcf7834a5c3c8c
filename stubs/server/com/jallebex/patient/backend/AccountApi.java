// Backend stand-in for the app's server (test scope): accounts and the personal centre
// (LoginDataService and PersonalService calls: login, device, SMS codes, register, passwords, profile,
// real-name records, feedback, finance, member card, coupons, invite code, cities, addresses, message count).
package com.jallebex.patient.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AccountApi {

	static void register(BackendServer s) {
		// LoginDataService.login: encrypted {mobile,password} → encrypted [User]; the reply's token is the new one
		s.route("YM01/process", c -> {
			JsonObject user = c.state.userByMobile(c.str("mobile"));
			if (user == null || !user.get("active").getAsBoolean() || !State.str(user, "password").equals(c.str("password"))) {
				throw Call.fail("用户名或密码错误");
			}
			c.signIn(user, c.state.issueToken(State.str(user, "id")));
			c.msg = "登录成功";
			JsonArray data = new JsonArray();
			data.add(userOut(user, c.token));
			return data;
		});

		// LoginDataService.registerDevice: form fields token, device_id
		s.route("/api/devices/register", c -> {
			JsonObject device = new JsonObject();
			device.addProperty("userId", c.userId());
			device.addProperty("deviceId", c.str("device_id"));
			c.state.list("devices").add(device);
			return null;
		});

		// PersonalService.getVerifyCodes: {mobile, useFor "0" register | "1" forgotten password}
		s.route("YM01/getVerifyCodes", c -> {
			String mobile = c.str("mobile");
			if (!mobile.matches("^1\\d{10}$")) {
				throw Call.fail("手机号格式不正确");
			}
			boolean registered = active(c.state.userByMobile(mobile));
			if ("0".equals(c.str("useFor")) && registered) {
				throw Call.fail("该手机号已注册");
			}
			if ("1".equals(c.str("useFor")) && !registered) {
				throw Call.fail("该手机号未注册");
			}
			c.state.sendSms(mobile);
			c.msg = "验证码已发送";
			return null;
		});

		// PersonalService.checkVerifyCodes: {mobile, useFor, code} → {displayName} (a not yet activated account's name, or "")
		s.route("YM01/checkVerifyCodes", c -> {
			String mobile = c.str("mobile");
			String code = c.state.lastSmsCode(mobile);
			if (code == null || !code.equals(c.str("code"))) {
				throw Call.fail("验证码错误");
			}
			verified(c.state).put(mobile, c.str("useFor"));
			JsonObject user = c.state.userByMobile(mobile);
			JsonObject data = new JsonObject();
			data.addProperty("displayName", user != null && !active(user) ? State.str(user, "displayName") : "");
			return data;
		});

		// PersonalService.verifyInvitation: {invitationCode}
		s.route("YM01/verifyInvitation", c -> {
			if (c.state.find("users", "invite_code", c.str("invitationCode")) == null) {
				throw Call.fail("邀请码无效");
			}
			return null;
		});

		// PersonalService.signRegister: {mobile, displayName, password, idCard|id_card, socialSecurityCard|medical_card, relationship, userSource, invitationCode}
		s.route("YM01/signRegister", c -> {
			String mobile = c.str("mobile");
			if (!"0".equals(verified(c.state).get(mobile))) {
				throw Call.fail("请先验证手机号");
			}
			JsonObject user = c.state.userByMobile(mobile);
			if (active(user)) {
				throw Call.fail("该手机号已注册");
			}
			if (user == null) {
				user = new JsonObject();
				user.addProperty("id", c.state.nextId("u"));
				user.addProperty("mobile", mobile);
				user.addProperty("sex", "1");
				user.addProperty("province", "");
				user.addProperty("location", "");
				user.addProperty("cityCode", "");
				user.addProperty("thumbnailPath", "");
				user.addProperty("gradeName", "");
				user.addProperty("isValidate", "0");
				user.addProperty("isFinanceUser", "0");
				user.addProperty("userCode", "");
				user.addProperty("userPoint", 0);
				c.state.list("users").add(user);
			}
			user.addProperty("displayName", c.str("displayName"));
			user.addProperty("password", c.str("password"));
			user.addProperty("idCard", c.str("idCard").isEmpty() ? c.str("id_card") : c.str("idCard"));
			user.addProperty("socialSecurityCard", c.str("socialSecurityCard").isEmpty() ? c.str("medical_card") : c.str("socialSecurityCard"));
			user.addProperty("relationship", c.str("relationship"));
			user.addProperty("invite_code", "INV" + State.str(user, "id").toUpperCase());
			user.addProperty("active", true);
			verified(c.state).remove(mobile);
			JsonObject gift = c.state.singleton("registerGift");
			JsonObject coupon = State.copy(gift.getAsJsonObject("coupon"));
			coupon.addProperty("id", c.state.nextId("cp"));
			coupon.addProperty("userId", State.str(user, "id"));
			c.state.list("coupons").add(coupon);
			JsonObject data = new JsonObject();
			data.addProperty("registerGiftAmount", State.str(gift, "registerGiftAmount"));
			data.addProperty("realNameGiftAmount", State.str(gift, "realNameGiftAmount"));
			data.addProperty("isValidate", State.str(user, "isValidate"));
			return data;
		});

		// PersonalService.forgetPasswordChange: {mobile, password}
		s.route("YM01/forgetPasswordChange", c -> {
			String mobile = c.str("mobile");
			if (!"1".equals(verified(c.state).get(mobile))) {
				throw Call.fail("请先验证手机号");
			}
			c.state.userByMobile(mobile).addProperty("password", c.str("password"));
			verified(c.state).remove(mobile);
			return null;
		});

		// PersonalService.settingPassword: {originPassword, password}
		s.route("YM01/settingPassword", c -> {
			JsonObject user = c.need();
			if (!State.str(user, "password").equals(c.str("originPassword"))) {
				throw Call.fail("原密码错误");
			}
			user.addProperty("password", c.str("password"));
			return null;
		});

		// PersonalService.getPersonalInfo → PersonalDetail
		s.route("YM01/getPersonalInfo", c -> personalDetail(c));

		// PersonalService.editPersonal (multipart): {displayName, sex} + file headImage → {thumbnailPath}
		s.route("YM01/editPersonal", c -> {
			JsonObject user = c.need();
			user.addProperty("displayName", c.str("displayName"));
			user.addProperty("sex", c.str("sex"));
			if (c.files.get("headImage") != null) {
				user.addProperty("thumbnailPath", c.state.storeUpload(c.files.get("headImage")));
			}
			JsonObject data = new JsonObject();
			data.addProperty("thumbnailPath", State.str(user, "thumbnailPath"));
			return data;
		});

		// PersonalService.uploadIdentification (multipart): files idcardImage, hicImage
		s.route("YM01/uploadIdentification", c -> {
			JsonObject user = c.need();
			if (c.files.get("idcardImage") == null && c.files.get("hicImage") == null) {
				throw Call.fail("请上传证件照片");
			}
			JsonObject record = new JsonObject();
			record.addProperty("identificationId", c.state.nextId("id"));
			record.addProperty("userId", State.str(user, "id"));
			record.addProperty("name", State.str(user, "displayName"));
			record.addProperty("idCard", State.str(user, "idCard"));
			record.addProperty("socialSecurityCard", State.str(user, "socialSecurityCard"));
			record.addProperty("checkStatus", "0");
			record.addProperty("idcardImagePath", c.files.get("idcardImage") == null ? "" : c.state.storeUpload(c.files.get("idcardImage")));
			record.addProperty("hicImagePath", c.files.get("hicImage") == null ? "" : c.state.storeUpload(c.files.get("hicImage")));
			c.state.list("identifications").add(record);
			user.addProperty("isValidate", "2");
			return null;
		});

		// PersonalService.queryUserIdentificationList → [UsrIdentificationModel]
		s.route("YM01/queryUserIdentificationList", c -> State.array(c.state.mine("identifications", c.userId())));

		// PersonalService.feedback: {mobile, message}
		s.route("YM01/feedback", c -> {
			JsonObject f = new JsonObject();
			f.addProperty("userId", c.userId());
			f.addProperty("mobile", c.str("mobile"));
			f.addProperty("message", c.str("message"));
			f.addProperty("createTime", State.now());
			c.state.list("feedback").add(f);
			c.msg = "感谢您的反馈";
			return null;
		});

		// PersonalService.fetchFinaceModel: {pageNumber} → FinaceModel fields + financeBalanceDetailModels
		s.route("YM01/fetchFinaceModel", c -> {
			JsonObject user = c.need();
			if (!"1".equals(State.str(user, "isFinanceUser"))) {
				throw Call.fail("未开通金融账户");
			}
			JsonObject data = State.copy(user.getAsJsonObject("finance"));
			data.add("financeBalanceDetailModels", State.array(State.page(c.state.mine("financeBills", c.userId()), c.num("pageNumber", 1), 10)));
			return data;
		});

		// PersonalService.bindUserCode: {userCode}
		s.route("YM01/bindUserCode", c -> {
			JsonObject user = c.need();
			String code = c.str("userCode");
			JsonObject holder = c.state.find("users", "userCode", code);
			if (code.isEmpty() || (holder != null && holder != user)) {
				throw Call.fail(code.isEmpty() ? "会员卡号不能为空" : "该会员卡已被绑定");
			}
			user.addProperty("userCode", code);
			return null;
		});

		// PersonalService.getCoupons: {pageNumber} → [MyCoupons{id,genus,endDate,description,amount}] not used, not expired
		s.route("YM01/getCoupons", c -> State.array(State.page(coupons(c, null), c.num("pageNumber", 1), 10)));

		// PersonalService.getCanUseCoupons: {total, pageNumber} → those whose minTotal the order reaches
		s.route("YM01/getCanUseCoupons", c -> {
			BigDecimal total;
			try {
				total = new BigDecimal(c.str("total"));
			} catch (NumberFormatException e) {
				total = BigDecimal.ZERO;
			}
			return State.array(State.page(coupons(c, total), c.num("pageNumber", 1), 10));
		});

		// PersonalService.converCoupon: {couponCode} → a new coupon from an unused code
		s.route("YM01/converCoupon", c -> {
			String userId = c.userId();
			JsonObject code = c.state.find("couponCodes", "code", c.str("couponCode"));
			if (code == null || code.get("used").getAsBoolean()) {
				throw Call.fail("兑换码无效或已使用");
			}
			code.addProperty("used", true);
			JsonObject coupon = State.copy(code.getAsJsonObject("coupon"));
			coupon.addProperty("id", c.state.nextId("cp"));
			coupon.addProperty("userId", userId);
			c.state.list("coupons").add(coupon);
			return null;
		});

		// PersonalService.getVerifyInvitation → [{invitationCode}]
		s.route("YM01/getVerifyInvitation", c -> {
			JsonObject o = new JsonObject();
			o.addProperty("invitationCode", State.str(c.need(), "invite_code"));
			JsonArray a = new JsonArray();
			a.add(o);
			return a;
		});

		// PersonalService.getCityStr → [City{treeId,parentId,isSale,code,isDirect,name}]
		s.route("YM01/getCityStr", c -> c.state.list("cities"));

		// PersonalService.fetchRegionData / fetchCityData / fetchDistData → [{name, code}]
		s.route("/appCountry/getProvinceList.do", c -> regions(c.state, "cities", "0"));
		s.route("/appCountry/getCityList.do", c -> regions(c.state, "cities", c.str("provinceCode")));
		s.route("/appCountry/getDistrictList.do", c -> regions(c.state, "districts", c.str("cityCode")));

		// PersonalService.fetchAddresses: {cityCode} ("" = all) → [Address], the default first
		s.route("YM01/fetchAddresses", c -> {
			List<JsonObject> mine = c.state.mine("addresses", c.userId());
			mine.sort((a, b) -> State.num(b, "isDefault") - State.num(a, "isDefault"));
			JsonArray out = new JsonArray();
			for (JsonObject a : mine) {
				if (c.str("cityCode").isEmpty() || c.str("cityCode").equals(State.str(a, "cityCode"))) {
					out.add(address(c.state, a));
				}
			}
			return out;
		});

		// PersonalService.deleteAddr: {id}
		s.route("YM01/deleteAddr", c -> {
			c.state.remove("addresses", ownAddress(c));
			return null;
		});

		// PersonalService.setDefaultAddr: {id}
		s.route("YM01/setDefaultAddr", c -> {
			JsonObject chosen = ownAddress(c);
			for (JsonObject a : c.state.mine("addresses", c.userId())) {
				a.addProperty("isDefault", a == chosen ? 1 : 0);
			}
			return null;
		});

		// PersonalService.submmitAddr: AddressTextr{provinceCode,cityCode,districtCode,address,zipcode,name,mobile,id}; no id = new
		s.route("YM01/submmitAddr", c -> {
			String userId = c.userId();
			JsonObject a;
			if (c.str("id").isEmpty()) {
				a = new JsonObject();
				a.addProperty("idex", c.state.nextId("a"));
				a.addProperty("userId", userId);
				a.addProperty("isDefault", c.state.mine("addresses", userId).isEmpty() ? 1 : 0);
				c.state.list("addresses").add(a);
			} else {
				a = ownAddress(c);
			}
			for (String key : new String[] {"provinceCode", "cityCode", "districtCode", "address", "zipcode", "name", "mobile"}) {
				a.addProperty(key, c.str(key));
			}
			return null;
		});

		// PersonalService.fetchMyMsgCount → {messageCount} unread
		s.route("YM01/fetchMyMsgCount", c -> {
			JsonObject data = new JsonObject();
			data.addProperty("messageCount", unread(c.state, c.userId()));
			return data;
		});

		// web pages the settings and registration screens open
		s.route("/apphelp.jsp", c -> page(c, "帮助", "常见问题：下单、处方审核、配送与支付。"));
		s.route("/appaboutus.jsp", c -> page(c, "关于我们", "患者网上药房。"));
		s.route("/appagreement.jsp", c -> page(c, "用户协议", "注册即表示同意本协议。"));
	}

	/** The login reply's user: the account without its password, plus the token. */
	static JsonObject userOut(JsonObject user, String token) {
		JsonObject u = State.copy(user);
		u.remove("password");
		u.remove("active");
		u.remove("finance");
		u.addProperty("token", token);
		return u;
	}

	private static JsonObject personalDetail(Call c) {
		JsonObject user = c.need();
		String id = State.str(user, "id");
		JsonObject d = new JsonObject();
		d.addProperty("displayName", State.str(user, "displayName"));
		d.addProperty("isValidate", State.num(user, "isValidate"));
		d.addProperty("thumbnailPath", State.str(user, "thumbnailPath"));
		d.addProperty("sex", State.str(user, "sex"));
		d.addProperty("couponsNum", coupons(c, null).size());
		int cartNum = 0;
		for (JsonObject item : c.state.mine("cart", id)) {
			cartNum += State.num(item, "quantity");
		}
		d.addProperty("shopCartNum", cartNum);
		d.addProperty("messageCount", unread(c.state, id));
		JsonObject prs = new JsonObject();
		for (String status : new String[] {"0", "1", "2"}) {
			prs.addProperty("checkStatus" + status, count(c.state.mine("prescriptions", id), "checkStatus", status));
		}
		d.add("prsCountMap", prs);
		d.addProperty("gradeName", State.str(user, "gradeName"));
		d.addProperty("isFinanceUser", State.str(user, "isFinanceUser"));
		d.addProperty("userCode", State.str(user, "userCode"));
		d.addProperty("usableAmount", user.has("finance") ? State.num(user.getAsJsonObject("finance"), "usableAmount") : 0);
		JsonObject orders = new JsonObject();
		List<JsonObject> mine = c.state.mine("orders", id);
		orders.addProperty("countStatus01", count(mine, "appOrderStatusCode", "01"));
		orders.addProperty("countStatus05", count(mine, "appOrderStatusCode", "05"));
		orders.addProperty("countStatus10", count(mine, "appOrderStatusCode", "10"));
		// the personal centre's "to rate" badge reads countStatus50; the orders to rate are those in 20
		orders.addProperty("countStatus50", count(mine, "appOrderStatusCode", "20"));
		d.add("orderCount", orders);
		d.addProperty("userPoint", State.num(user, "userPoint"));
		d.addProperty("token", c.token);
		return d;
	}

	private static List<JsonObject> coupons(Call c, BigDecimal total) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject cp : c.state.mine("coupons", c.userId())) {
			boolean usable = !cp.get("used").getAsBoolean() && State.dec(cp, "endDate").longValue() > System.currentTimeMillis();
			if (usable && (total == null || total.compareTo(State.dec(cp, "minTotal")) >= 0)) {
				out.add(cp);
			}
		}
		return out;
	}

	private static JsonArray regions(State state, String list, String parentId) {
		JsonArray out = new JsonArray();
		for (JsonElement e : state.list(list)) {
			JsonObject r = e.getAsJsonObject();
			if (parentId.equals(State.str(r, "parentId")) && !"0".equals(State.str(r, "isSale"))) {
				JsonObject o = new JsonObject();
				o.addProperty("name", State.str(r, "name"));
				o.addProperty("code", State.str(r, "code"));
				out.add(o);
			}
		}
		return out;
	}

	/** An address as the app reads it: with the region names and fullAddress. */
	static JsonObject address(State state, JsonObject a) {
		JsonObject o = State.copy(a);
		String province = State.str(state.find("cities", "code", State.str(a, "provinceCode")), "name");
		String city = State.str(state.find("cities", "code", State.str(a, "cityCode")), "name");
		String district = State.str(state.find("districts", "code", State.str(a, "districtCode")), "name");
		o.addProperty("provinceName", province);
		o.addProperty("cityName", city);
		o.addProperty("districtName", district);
		o.addProperty("fullAddress", province + city + district + State.str(a, "address"));
		return o;
	}

	private static JsonObject ownAddress(Call c) {
		JsonObject a = c.state.find("addresses", "idex", c.str("id"));
		if (a == null || !c.userId().equals(State.str(a, "userId"))) {
			throw Call.fail("地址不存在");
		}
		return a;
	}

	private static int unread(State state, String userId) {
		int n = 0;
		for (JsonObject m : state.mine("messages", userId)) {
			if (!"1".equals(State.str(m, "status"))) {
				n++;
			}
		}
		return n;
	}

	static int count(List<JsonObject> items, String key, String value) {
		int n = 0;
		for (JsonObject o : items) {
			if (value.equals(State.str(o, key))) {
				n++;
			}
		}
		return n;
	}

	private static boolean active(JsonObject user) {
		return user != null && user.get("active").getAsBoolean();
	}

	private static Map<String, String> verified(State state) {
		return state.verified;
	}

	private static JsonElement page(Call c, String title, String text) {
		c.html = "<html><head><meta charset='utf-8'/></head><body><h3>" + title + "</h3><p>" + text + "</p></body></html>";
		return null;
	}
}
