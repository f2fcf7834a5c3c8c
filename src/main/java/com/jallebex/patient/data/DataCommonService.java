/*
 * Posts requests to the server and unwraps its {status, token, data} reply. Request fields are
 * split between URL parameters and a JSON "data" payload, which can be encrypted with CryptUtils
 * and KEY, and a token is attached to every request. Each "ok" reply carries a token: putToken
 * writes it to the "data" preferences and also sets it on the current user, and the next request
 * sends it. The get* methods block while they wait on the network. The fetch*, opDataByUrl and
 * postFileData methods run work off the calling thread and hand the result to a TaskCallBack.
 * Requests read sharedPreferences, so this object must be built with a Context constructor.
 */
package com.jallebex.patient.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.AbstractTask;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.CryptUtils;
import com.jallebex.patient.utils.HttpUtils;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

public class DataCommonService<T> {

	public static final String BASE_URL = "https://api.pharmacy.example";

	public static final String REQUEST_URL = BASE_URL+"/mobile/dispatch.do";

	public static final String AREA_API = BASE_URL + "/appCountry/getProvinceList.do";

	public static final String CITY_API = BASE_URL + "/appCountry/getCityList.do";

	public static final String DIS_API = BASE_URL + "/appCountry/getDistrictList.do";

	public static final String ActionDetail_URL = BASE_URL + "/appActivity/getBannerDetailById.do?id=";

	public static final String Charitable_URl = "https://wx.pharmacy.example/wechatAuth/createCookieFromApp?token=";

	public static final String TargetUrl = "https://wx.pharmacy.example/cishan/charity_1.html";

	public static String KEY = "YOUR_CRYPT_KEY";

	/**
	 * Put under "status" in every encrypted payload before it is encrypted.
	 */
	public static String INIT_STATUS = "-1";

	public SharedPreferences sharedPreferences;

	public static Gson gson = new Gson();

	public static String loadImageStr = BASE_URL + "/";

	private Context mcontext;

	/**
	 * Opened by openSharedPreferences and written by commitSharedPreferences; putToken calls them
	 * in that order.
	 */
	private SharedPreferences.Editor edit;

	private Class<T> entityType;

	public DataCommonService() {

	}

	public DataCommonService(Context context) {
		this.mcontext = context;
		sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	public DataCommonService(Context context, Class<T> cls) {
		this.mcontext = context;
		sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		this.entityType = cls;
	}

	private void openSharedPreferences() {
		edit = sharedPreferences.edit();
	}

	private void commitSharedPreferences() {
		edit.commit();
	}

	/**
	 * Keeps the stored token and the in-memory user's token the same, so the next request sends
	 * what the server last returned.
	 */
	public void putToken(String value) {
		openSharedPreferences();
		edit.putString("token", value);
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			user.setToken(value);
		}
		commitSharedPreferences();
	}

	// 获取一个对象的详细信息
	public T getOne(String url, Object params, Boolean isEncrypt) {
		// Parses only the unwrapped data field into the entity type; it returns null when no reply
		// arrived.
		T retObj = null;
		String retData = getData(url, params, isEncrypt);
		if (retData != null) {
			retObj = gson.fromJson(retData, getEntityType());
		}
		return retObj;
	}

	public ReturnData getReturnData(String url, Object params, Boolean isEncrypt) {
		ReturnData retObj = null;
		// custom=true returns the whole reply, so status and msg can be read from it. getRetData
		// then parses the same reply again to get data and store the token. If JSON parsing fails
		// partway, retObj is still returned with whatever fields were already set.
		String retData = getData(url, params, isEncrypt, true);
		if (retData != null) {
			retObj = new ReturnData();
			try {
				JSONObject jsonObject = new JSONObject(retData);
				retObj.setStatus(String.valueOf(jsonObject.get("status")));
				if (jsonObject.has("msg")) {
					retObj.setMsg(String.valueOf(jsonObject.get("msg")));
				}
				retObj.setData(getRetData(retData, isEncrypt));
			} catch (JSONException e) {
				Log.i(getClass().getSimpleName(), e.getMessage());
			}
		}
		return retObj;
	}

	// 获得自定属性，如：token等
	public JSONObject getAttr(String url, Map params, Boolean isEncrypt) {
		// Expects the data field to be a JSON object; otherwise the exception is logged and null
		// is returned.
		JSONObject retObject = null;
		String retData = getData(url, params, isEncrypt);
		if (retData != null) {
			try {
				retObject = new JSONObject(retData);
			} catch (JSONException e) {
				Log.i(getClass().getSimpleName(), e.getMessage());
			}
		}
		return retObject;
	}

	/**
	 * Returns an empty list, never null, when no reply arrives. The elements are built with the
	 * class's entity type from getEntityType(), not with this method's own type parameter.
	 */
	public <T> List getList(String url, Map params, Boolean isEncrypt) {
		List<T> retList = new ArrayList<T>();
		String retData = getData(url, params, isEncrypt);
		if (retData != null) {
			retList = toBeanList(retData);
		}
		return retList;
	}

	// 返回解析后的 data 字段
	public String getData(String url, Object params, Boolean isEncrypt) {
		return getData(url, params,isEncrypt,false);
	}

	// custom = true 时直接返回原始响应，否则返回解析后的 data 字段
	public String getData(String url, Object param, Boolean isEncrypt,
			Boolean custom) {
		String retData= null;
		// action、method 及图片字段放入 URL 参数，其余字段放入 data
		
		String urls="action,method,headImage,hicImage,idcardImage";
		String postData = "";
		try {
			Map<String, String> paramUrl = new HashMap<String, String>();
			Map<String, Object> paramData = new HashMap<String, Object>();
			String sendToken="";
			if (param instanceof HashMap) {
				Map temp = (HashMap) param;
				// A token passed by the caller takes priority over the stored one when the URL
				// parameters are filled in below.
				if(temp.containsKey("token")){
					sendToken = (String) temp.get("token");
				}
				for (Object o : temp.keySet()) {
					// Wrapping both strings in commas matches whole names only: "method" matches
					// ",method," but "meth" does not.
					if (("," + urls + ",").contains("," + o + ",")) {
						paramUrl.put(String.valueOf(o), String.valueOf(temp.get(o)));
					} else {
						paramData.put(String.valueOf(o), temp.get(o));
					}
				}
				if (isEncrypt)
					paramData.put("status", INIT_STATUS);
				
				// If the map has a "data" key, only its value is posted, and the other body
				// fields, including status, are dropped. For example, {action:x, data:{a:1}} posts
				// {"a":1}.
				if (temp.containsKey("data")) {
					postData = getGson().toJson(temp.get("data"));
				} else {
					postData = getGson().toJson(paramData);
				}
			} else if (param instanceof JSONObject) {
				// Changes the caller's JSONObject in place: it removes the URL fields and adds
				// status.
				JSONObject json = (JSONObject) param;
				String[] ss = urls.split("\\,");
				for (String s : ss) {
					Object o = json.opt(s);
					if (o != null) {
						paramUrl.put(s, String.valueOf(o));
						json.remove(s);
					}
				}
				
				if (isEncrypt)
					json.put("status", INIT_STATUS);
				
				postData = json.toString();
			} else if (param instanceof String) {
				// A String is posted unchanged, with no status and no URL fields.
				postData = (String) param;
			}


			// Encryption runs after status is added, so status travels inside the encrypted text.
			if (isEncrypt)
				postData = CryptUtils.encryptString(postData, KEY);

			String token = sharedPreferences.getString("token", "");
			if("".equals(token)){

			}
			paramUrl.put("data", postData);
			if(!"".equals(sendToken)){
				paramUrl.put("token",sendToken);
			}else{
				paramUrl.put("token",sharedPreferences.getString("token",""));
			}

			// A null reply means nothing came back: the custom path passes it on as null, and the
			// other path leaves retData null.
			String json_data = HttpUtils.sendPostRequest(url,paramUrl);
			if(custom){
				retData = json_data;
			}else{
				if (json_data != null) {
					retData = getRetData(json_data, isEncrypt);
				}
			}

		} catch (JSONException e) {
			Log.i(DataCommonService.class.getSimpleName(), e.getMessage());
		}
		return retData;
	}

	/**
	 * Returns "" for empty input, malformed JSON or a status other than "ok". If an "ok" reply has
	 * no token, getString throws before data is read, so the result is also "".
	 */
	private String getRetData(String json_data,Boolean isEncrypt) {
		String retData = "";
		try {
			if (StringUtils.isEmpty(json_data))
				return retData;
			JSONObject json = new JSONObject(json_data);
			if (json.getString("status").equals("ok")) {
				putToken(json.getString("token"));
				retData = json.getString("data");
				if (isEncrypt)
					retData = CryptUtils.decryptString(retData, KEY);
				// Logs only the length of the reply, never its content.
				Log.i("TAG", "DATA_"+(retData == null ? 0 : retData.length()));
			}
		} catch (JSONException e) {
			
		}
		return retData;
	}

	// 异步抓取数据-====================================Begin
	public List<T> getAll(Object... params) {
		return null;
	}

	/**
	 * Runs getAll on the thread pool and delivers its result through onPostExecute.
	 */
	public void fetchAll(String s, final TaskCallBack<List<T>> callback, final Object... paramData) {
		new AbstractTask<Void, Void, List<T>>() {
			@Override
			protected List<T> doInBackground(Void... p1) {
				return getAll(paramData);
			}

			@Override
			protected void onPostExecute(List<T> list) {
				super.onPostExecute(list);
				if (callback != null) {
					callback.callback(list);
				}
			}
		}.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Async form of getList; the callback is skipped when it is null.
	 */
	public void fetchAllByUrl(final String url, final Map paramMap, final Boolean isEncrypt, final TaskCallBack<List<T>> callback) {
		new AbstractTask<Void, Void, List<T>>() {
			@Override
			protected List<T> doInBackground(Void... p1) {
				return getList(url, paramMap, isEncrypt);
			}

			@Override
			protected void onPostExecute(List<T> list) {
				super.onPostExecute(list);
				if (callback != null) {
					callback.callback(list);
				}
			}
		}.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR);
	}

	public void fetchOneByUrl(final String url, final Map paramMap, final Boolean isEncrypt, final TaskCallBack<T> callback) {
		new AbstractTask<Void, Void, T>() {
			@Override
			protected T doInBackground(Void... p1) {
				return getOne(url, paramMap, isEncrypt);
			}

			@Override
			protected void onPostExecute(T i) {
				super.onPostExecute(i);
				if (callback != null) {
					callback.callback(i);
				}
			}
		}.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR);
	}

	public void fetchAttrByUrl(final String url, final Map paramMap, final Boolean isEncrypt, final TaskCallBack<String> callback) {
		new AbstractTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... p1) {
				return getData(url, paramMap, isEncrypt);
			}

			@Override
			protected void onPostExecute(String i) {
				super.onPostExecute(i);
				if (callback != null) {
					callback.callback(i);
				}
			}
		}.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR);
	}

	public void opDataByUrl(final String url, final Object paramMap, final Boolean isEncrypt, final TaskCallBack<ReturnData> callback) {
		new AbstractTask<Void, Void, ReturnData>() {
			@Override
			protected ReturnData doInBackground(Void... p1) {
				return getReturnData(url, paramMap, isEncrypt);
			}

			@Override
			protected void onPostExecute(ReturnData i) {
				super.onPostExecute(i);
				if (callback != null) {
					callback.callback(i);
				}
			}
		}.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR);
	}

	// 异步抓取数据-====================================End

	// 内部方法
	public Gson getGson() {
		return gson;
	}

	/**
	 * When no class was passed in, the type is read from the subclass's generic superclass, for
	 * example Foo for a class declared as extends DataCommonService<Foo>, and then cached.
	 */
	public Class<T> getEntityType() {
		if (entityType == null) {
			Type type = getClass().getGenericSuperclass();
			assert type instanceof ParameterizedType;
			ParameterizedType paramType = (ParameterizedType) type;
			entityType = (Class<T>) paramType.getActualTypeArguments()[0];
		}
		return entityType;
	}

	/**
	 * Turns each array element back into a string and parses it into the entity type. On malformed
	 * input it returns whatever was parsed before the error, or an empty list.
	 */
	public List toBeanList(String json_data) {
		List<T> list = new ArrayList<T>();

		try {
			JSONArray jsonArray = new JSONArray(json_data);

			for (int i = 0; i < jsonArray.length(); i++) {
				Object o = jsonArray.get(i);
				T bean = gson.fromJson(o.toString(), getEntityType());
				list.add(bean);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}
	
	
	/**
	 * Sends a multipart POST through KJHttp. URL values are kept only when they are String or
	 * Integer, and files only when they are non-null and exist. When encryption is on, status is
	 * added to paramData, which changes the caller's map. With no stored token, "temp" is sent
	 * instead.
	 */
	public void postFileData(String url, HashMap<String,Object> paramUrl,HashMap<String,File> paramFile, HashMap<String,Object> paramData, final Boolean isEncrypt,final TaskCallBack<ReturnData> taskCallBack) {
		if (StringUtils.isEmpty(url)) {
			url = REQUEST_URL;
		}
		if (isEncrypt)
			paramData.put("status", INIT_STATUS);
		String postData = getGson().toJson(paramData);
		if (isEncrypt)
			postData = CryptUtils.encryptString(postData, KEY);
		
		HttpParams params = new HttpParams();
		Object o;
		String s;
		for (Iterator<String> keys=paramUrl.keySet().iterator(); keys.hasNext();) {
			s = keys.next();
			o=paramUrl.get(s);
			if(o instanceof String)				
				params.put(s, (String) o);
			else if(o instanceof Integer)
				params.put(s, (int) o);
		}
		File file;
		for (Iterator<String> keys=paramFile.keySet().iterator(); keys.hasNext();) {
			s = keys.next();
			file=paramFile.get(s);
			if(file!=null && file.exists())
				params.put(s, file);
				
		}
		
		String token = sharedPreferences.getString("token", "");
		if ("".equals(token))
			token = "temp";
		params.put("token",token);
		params.put("data", postData);

		KJHttp kjh=new KJHttp();
		kjh.cleanCache();
		kjh.post(url, params, new HttpCallBack() {
			@Override
			public void onSuccess(String json_data) {
				super.onSuccess(json_data);
				ReturnData bk=new ReturnData();
				try {
					JSONObject json = new JSONObject(json_data);
					bk.setStatus(json.getString("status"));
					// getString throws when "msg" is missing, so data then stays unset even for an
					// "ok" status.
					bk.setMsg(json.getString("msg"));
					if (json.getString("status").equals("ok")) {
						// Saves the returned token, as getRetData does, so later requests send it.
						putToken(json.getString("token"));
						String retData = json.getString("data");
						if (isEncrypt) 
							retData = CryptUtils.decryptString(retData, KEY);
						bk.setData(retData);
						Log.i("TAG", "DATA_"+(retData == null ? 0 : retData.length()));
					}
				} catch (JSONException e) {
				}
				// The callback is always called on success, even if parsing failed and bk is only
				// partly filled.
				taskCallBack.callback(bk);
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				// No reply: the caller gets null, as from opDataByUrl.
				taskCallBack.callback(null);
			}
		});

	}
}
