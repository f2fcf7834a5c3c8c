/*
 * Logs a patient in by posting encrypted credentials to the dispatch endpoint, and registers the
 * device's JPush ID with the server. The constructor stores the "data" preferences and an editor
 * in static fields that both static methods read, so a LoginDataService must be built before login
 * can reuse or save the session token and before registerDevice can run. Both methods run on
 * AbstractTask's thread pool; login hands its UserData result, or null, to the callback on
 * completion.
 */
package com.jallebex.patient.personal.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.personal.model.UserData;
import com.jallebex.patient.personal.model.UserTest;
import com.jallebex.patient.tasks.AbstractTask;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.CryptUtils;
import com.jallebex.patient.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * Wraps the login and device-registration requests and shares the session token with them through
 * static preference fields.
 */
public class LoginDataService extends DataCommonService<User> {
	public static Gson gson = new Gson();
	private final static String JPUSH_REGISTER_API = "https://api.pharmacy.example/api/devices/register";
	private static SharedPreferences.Editor edit;
	private static SharedPreferences sharedPreferences;
	public LoginDataService(Context context) {
		super(context);
		// The static fields are replaced on each construction, so the most recent context's "data"
		// preferences win.
		sharedPreferences = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		edit = sharedPreferences.edit();
	}

	public static void login(final String mobile, final String password,
			final TaskCallBack<UserData> callback) {
		// Any exception, an empty response body or an empty user array makes doInBackground return
		// null, so callers must treat a null UserData as failure.
		AbstractTask<Void, Void, UserData> task = new AbstractTask<Void, Void, UserData>() {

			@Override
			protected UserData doInBackground(Void... voids) {
				try {
				    String token = "";
					if (sharedPreferences != null){
						token = sharedPreferences.getString("token", "");
					}
					// With no saved token, the literal "temp" is sent in its place.
					if (token.equals("")){
						token = "temp";
					}
					Map<String, String> p = new HashMap<String, String>();
					UserTest test = new UserTest(mobile, password);
					String data = gson.toJson(test);
					data = CryptUtils.encryptString(data, KEY);
					p.put("action", "YM01");
					p.put("method", "process");
					p.put("token", token);
					p.put("data", data);

					String json_data = HttpUtils.sendPostRequest("https://api.pharmacy.example/mobile/dispatch.do",
							p);
					if (!StringUtils.isEmpty(json_data)){
						JSONObject json = new JSONObject(json_data);
						if (json.getString("status").equals("ok")){
							if (edit != null){
								// The fresh token from a successful reply is committed for the
								// next request; it is skipped if no LoginDataService was
								// constructed.
								edit.putString("token", json.getString("token")).commit();
							}
							
							String datas = json.getString("data");
							datas = CryptUtils.decryptString(datas, KEY);
							Log.i("TAG", "DATA_"+(datas == null ? 0 : datas.length()));
							JSONArray array = new JSONArray(datas);
							// the last element of the array is taken as the user
							JSONObject obj= null;
							for(int i = 0;i < array.length();i++)
							{
							  obj = array.getJSONObject(i);
							}
							
							// With an empty array obj is still null, so this throws and the catch
							// returns null.
							User user = gson.fromJson(obj.toString(), User.class);
							// A successful login also sets the user globally, not only in the
							// returned UserData.
							GlobalEnvironment.getEnv().setUser(user);
							
							UserData userData = new UserData();
							userData.setStatus(json.getString("status"));
							userData.setMsg(json.getString("msg"));
							userData.setUser(user);
							return userData;
						}else{
							UserData userData = new UserData();
							userData.setStatus(json.getString("status"));
							userData.setMsg(json.getString("msg"));
							return userData;
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
				
			}

			@Override
			protected void onPostExecute(UserData result) {
				if (callback != null) {
					callback.callback(result);
				}
			}

		};
		task.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}
	public static void registerDevice(final String token, Context context) {
		new AbstractTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Map<String, String> p = new HashMap<String, String>();
					// Reads sharedPreferences with no null check; if no instance was constructed,
					// the exception is caught and printed and nothing is sent.
					p.put("token", sharedPreferences.getString("token",""));
					p.put("device_id", JPushInterface.getRegistrationID(GlobalEnvironment.getAppContext()));
					HttpUtils.sendPostRequest(JPUSH_REGISTER_API, p);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR, new Void[] {});

	}
}
