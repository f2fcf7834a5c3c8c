/*
 * Builds one parameter map per personal-centre request and passes it to an inherited
 * DataCommonService sender, whose result reaches the caller through a TaskCallBack. Dispatched
 * requests start from dispatchParams, so every map carries the same action plus a method name, and
 * pass true; the province, city and district lookups send bare maps to their own addresses with
 * false. The sender fixes the result shape: opDataByUrl gives a ReturnData, fetchAttrByUrl the raw
 * data string, fetchAllByUrl a list of the entity class given at construction, and postFileData
 * sends files alongside form fields. createQRImage makes no request and draws a bitmap locally.
 */
package com.jallebex.patient.personal.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.personal.model.Address;
import com.jallebex.patient.personal.model.AddressTextr;
import com.jallebex.patient.personal.model.MyCoupons;
import com.jallebex.patient.personal.model.PersonalDetail;
import com.jallebex.patient.personal.model.UsrIdentificationModel;
import com.jallebex.patient.personal.model.VerifyCode;
import com.jallebex.patient.personal.model.WordText;
import com.jallebex.patient.tasks.TaskCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.utils.StringUtils;

/**
 * 个人中心业务：账号、验证码、邀请码、个人资料、实名认证、意见反馈、金融、会员卡、优惠券、城市与区域、收货地址、消息数、二维码。
 * 账号与个人数据走分发地址 REQUEST_URL（action=YM01，method 为业务名），内容加密；省/市/区列表走 AREA_API、CITY_API、DIS_API，不加密。
 * 返回列表的方法（fetchAddresses、getCoupons、getCanUseCoupons、queryUserIdentificationList）需用 (Context, Class) 构造并传入实体类。
 */
public class PersonalService extends DataCommonService {

	/**
	 * Shared by every dispatched request; only the method value changes between them.
	 */
	private static final String ACTION = "YM01";

	public PersonalService(Context context) {
		super(context);
	}

	/**
	 * Needed for the list methods, since fetchAllByUrl parses into the class stored here.
	 */
	public PersonalService(Context context, Class entityType) {
		super(context, entityType);
	}

	/**
	 * Returns a fresh map on each call, so added keys never leak between requests;
	 * dispatchParams("deleteAddr") gives action plus method=deleteAddr before deleteAddr adds id.
	 */
	private HashMap<String, Object> dispatchParams(String method) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("action", ACTION);
		paramMap.put("method", method);
		return paramMap;
	}

	// ====================== 账号 ======================

	/** 发送短信验证码，useFor：0 注册，1 找回密码 */
	public void getVerifyCodes(String phone, String useFor, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("getVerifyCodes");
		// Phone and purpose travel as one VerifyCode under data, whereas checkVerifyCodes sends
		// its values as top-level keys.
		paramMap.put("data", new VerifyCode(phone, useFor));
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 校验短信验证码，返回 data 中可带 displayName（已有未激活账号时） */
	public void checkVerifyCodes(String phone, String useFor, String code, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("checkVerifyCodes");
		paramMap.put("mobile", phone);
		paramMap.put("useFor", useFor);
		paramMap.put("code", code);
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 校验邀请码 */
	public void verifyInvitation(String invitationCode, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("verifyInvitation");
		paramMap.put("invitationCode", invitationCode);
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 注册（激活），map 中的键原样提交；返回 data：registerGiftAmount、realNameGiftAmount、isValidate */
	public void signRegister(Map<String, String> map, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("signRegister");
		// putAll runs after the dispatch keys, so an action or method key in map would replace
		// them.
		paramMap.putAll(map);
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 找回密码：为手机号设置新密码 */
	public void forgetPasswordChange(String phone, String password, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("forgetPasswordChange");
		paramMap.put("mobile", phone);
		paramMap.put("password", password);
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 修改密码（已登录） */
	public void settingPassword(String originPassword, String password, String token, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("settingPassword");
		paramMap.put("token", token);
		// The token is passed in explicitly, and both passwords go together in one WordText under
		// data.
		paramMap.put("data", new WordText(originPassword, password));
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	// ====================== 个人资料 ======================

	/** 个人中心信息，按 PersonalDetail 解析（不依赖构造时传入的实体类） */
	public void getPersonalInfo(final TaskCallBack<PersonalDetail> callback) {
		HashMap<String, Object> paramMap = dispatchParams("getPersonalInfo");
		// Parses with PersonalDetail.class itself, so this works whichever constructor was used.
		fetchAttrByUrl(REQUEST_URL, paramMap, true, new TaskCallBack<String>() {
			@Override
			public void callback(String retData) {
				PersonalDetail detail = null;
				// An empty reply and a parse failure both end in callback(null); the exception is
				// only logged.
				if (!StringUtils.isEmpty(retData)) {
					try {
						detail = getGson().fromJson(retData, PersonalDetail.class);
					} catch (Exception e) {
						Log.i(PersonalService.class.getSimpleName(), String.valueOf(e.getMessage()));
					}
				}
				// A null callback is tolerated: parsing still runs and the result is dropped.
				if (callback != null) {
					callback.callback(detail);
				}
			}
		});
	}

	/** 修改昵称、性别和头像（头像可为空）；返回 data：thumbnailPath */
	public void editPersonal(String displayName, String sex, File headImage, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramUrl = dispatchParams("editPersonal");
		// Dispatch keys, files and text fields go in three separate maps for postFileData.
		HashMap<String, File> paramFile = new HashMap<String, File>();
		paramFile.put("headImage", headImage);
		HashMap<String, Object> paramData = new HashMap<String, Object>();
		paramData.put("displayName", displayName);
		paramData.put("sex", sex);
		postFileData(REQUEST_URL, paramUrl, paramFile, paramData, true, callback);
	}

	/** 上传实名认证图片：身份证、医保卡（至少一张） */
	public void uploadIdentification(File idcardImage, File hicImage, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramUrl = dispatchParams("uploadIdentification");
		HashMap<String, File> paramFile = new HashMap<String, File>();
		paramFile.put("idcardImage", idcardImage);
		// Both keys are always put, even when one image is null.
		paramFile.put("hicImage", hicImage);
		HashMap<String, Object> paramData = new HashMap<String, Object>();
		// No text fields are sent, but an empty map is still passed.
		postFileData(REQUEST_URL, paramUrl, paramFile, paramData, true, callback);
	}

	/** 实名认证记录列表 */
	public void queryUserIdentificationList(TaskCallBack<List<UsrIdentificationModel>> callback) {
		HashMap<String, Object> paramMap = dispatchParams("queryUserIdentificationList");
		// Must be called on an instance built with UsrIdentificationModel.class.
		fetchAllByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 意见反馈 */
	public void feedback(String mobile, String message, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("feedback");
		paramMap.put("mobile", mobile);
		paramMap.put("message", message);
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	// ====================== 金融、会员卡、优惠券 ======================

	/** 金融账户及收支明细（分页），回调原始 data 字符串 */
	public void fetchFinaceModel(int pageNumber, TaskCallBack<String> callback) {
		HashMap<String, Object> paramMap = dispatchParams("fetchFinaceModel");
		// The page is sent as an Integer, and the reply is handed back unparsed.
		paramMap.put("pageNumber", pageNumber);
		fetchAttrByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 绑定会员卡 */
	public void bindUserCode(String userCode, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("bindUserCode");
		paramMap.put("userCode", userCode);
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 我的优惠券（分页） */
	public void getCoupons(int pageNumber, TaskCallBack<List<MyCoupons>> callback) {
		HashMap<String, Object> paramMap = dispatchParams("getCoupons");
		paramMap.put("pageNumber", pageNumber);
		fetchAllByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 订单可用的优惠券（分页），total 为订单金额 */
	public void getCanUseCoupons(String total, int pageNumber, TaskCallBack<List<MyCoupons>> callback) {
		HashMap<String, Object> paramMap = dispatchParams("getCanUseCoupons");
		// total is forwarded as the caller's string, such as "128.50", without numeric conversion
		// here.
		paramMap.put("total", total);
		paramMap.put("pageNumber", pageNumber);
		fetchAllByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 兑换优惠券 */
	public void converCoupon(String couponCode, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("converCoupon");
		paramMap.put("couponCode", couponCode);
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 我的邀请码，回调 data：[{"invitationCode":…}] */
	public void getVerifyInvitation(TaskCallBack<String> callback) {
		HashMap<String, Object> paramMap = dispatchParams("getVerifyInvitation");
		fetchAttrByUrl(REQUEST_URL, paramMap, true, callback);
	}

	// ====================== 城市与区域 ======================

	/** 城市表，回调 data：City 数组 */
	public void getCityStr(TaskCallBack<String> callback) {
		HashMap<String, Object> paramMap = dispatchParams("getCityStr");
		fetchAttrByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 省列表，data：[{"name":…,"code":…}] */
	public void fetchRegionData(TaskCallBack<ReturnData> callback) {
		// No dispatch keys and false for these three lookups; the province request sends an empty
		// map.
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		opDataByUrl(AREA_API, paramMap, false, callback);
	}

	/** 市列表 */
	public void fetchCityData(String provinceCode, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		// The lookups chain: a chosen province's code selects its cities, then a chosen city's
		// code selects its districts in fetchDistData.
		paramMap.put("provinceCode", provinceCode);
		opDataByUrl(CITY_API, paramMap, false, callback);
	}

	/** 区（县）列表 */
	public void fetchDistData(String cityCode, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("cityCode", cityCode);
		opDataByUrl(DIS_API, paramMap, false, callback);
	}

	// ====================== 收货地址 ======================

	/** 收货地址列表，cityCode 为空时返回全部 */
	public void fetchAddresses(String cityCode, TaskCallBack<List<Address>> callback) {
		HashMap<String, Object> paramMap = dispatchParams("fetchAddresses");
		// cityCode is put even when null or empty; that case is the one the server answers with
		// every address.
		paramMap.put("cityCode", cityCode);
		fetchAllByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 删除收货地址 */
	public void deleteAddr(String id, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("deleteAddr");
		paramMap.put("id", id);
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 设为默认地址 */
	public void setDefaultAddr(String id, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("setDefaultAddr");
		paramMap.put("id", id);
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	/** 新增（id 为空）或修改收货地址；token 为空时用已保存的 token */
	public void submmitAddr(String token, String provinceCode, String cityCode, String districtCode,
			String address, String zipcode, String name, String mobile, String id,
			TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = dispatchParams("submmitAddr");
		paramMap.put("token", token);
		// The eight address values go into one AddressTextr in constructor order, so swapped
		// arguments would land in the wrong fields without any error.
		paramMap.put("data", new AddressTextr(provinceCode, cityCode, districtCode, address, zipcode, name, mobile, id));
		opDataByUrl(REQUEST_URL, paramMap, true, callback);
	}

	// ====================== 消息 ======================

	/** 未读消息数，回调 data：{"messageCount":n} */
	public void fetchMyMsgCount(TaskCallBack<String> callback) {
		HashMap<String, Object> paramMap = dispatchParams("fetchMyMsgCount");
		// The count comes back inside the raw data string, which the caller parses itself.
		fetchAttrByUrl(REQUEST_URL, paramMap, true, callback);
	}

	// ====================== 二维码 ======================

	/**
	 * 生成会员码二维码（同步，请在后台线程调用），logo 不为空时画在中间。失败返回 null。
	 */
	public Bitmap createQRImage(Context context, String code, Bitmap logo) {
		// Side length is 250 dp in pixels; density 2.0 gives 500 and 3.0 gives 750.
		int size = (int) (250 * context.getResources().getDisplayMetrics().density);
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Level H still decodes with about 30% of the modules lost, which is what leaves room for
		// a logo over the centre.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// A one-module quiet zone instead of ZXing's default of four, so the code fills more of
		// the bitmap.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size, hints);
		} catch (WriterException e) {
			Log.i(PersonalService.class.getSimpleName(), String.valueOf(e.getMessage()));
			return null;
		}
		// Reads the size back from the matrix, since the writer may return a larger one than
		// requested.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major index: pixel (x, y) is at y * width + x, so (3, 2) in a 500-wide image
				// is 1003.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		// Drawing a recycled bitmap throws, so a recycled logo is skipped and the plain code is
		// returned.
		if (logo != null && !logo.isRecycled()) {
			// 中间的头像占边长的 1/5，纠错级别 H 可容纳
			int logoSize = width / 5;
			// With width 500, logoSize is 100 and left is 200, so the logo spans 200 to 300
			// horizontally.
			int left = (width - logoSize) / 2;
			int top = (height - logoSize) / 2;
			Canvas canvas = new Canvas(bitmap);
			// A null source rectangle draws the whole logo scaled into the square, whatever its
			// own size.
			canvas.drawBitmap(logo, null, new Rect(left, top, left + logoSize, top + logoSize), null);
		}
		return bitmap;
	}
}
