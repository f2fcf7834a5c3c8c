/*
 * Turns each connectivity broadcast into a NetworkType and stores it on the application object.
 */
package com.jallebex.patient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	
	/**
	 * Re-read on every broadcast instead of being kept from one call to the next.
	 */
	private GlobalEnvironment env;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 获取环境变量
		env = (GlobalEnvironment)GlobalEnvironment.getAppContext();
		//获取手机的连接服务管理器，这里是连接管理器类  
        ConnectivityManager connectivityManager = (ConnectivityManager)context  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();  
        GlobalEnvironment.NetworkType type;
        // Any active connection that is not Wi-Fi counts as MOBILE. Having no active network gives
        // DISCONNECT.
        if(activeNetInfo!= null) {  
            if(activeNetInfo.getType()==ConnectivityManager.TYPE_WIFI) {  
            	type = GlobalEnvironment.NetworkType.WIFI;
            	
            } else {
            	type = GlobalEnvironment.NetworkType.MOBILE;
            }  
        }  else {
        	type = GlobalEnvironment.NetworkType.DISCONNECT;
        }
        // 设置网络类型
        env.setNetworkType(type);  
	}

}
