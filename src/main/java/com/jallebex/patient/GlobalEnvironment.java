/*
 * Application subclass that keeps process-wide state. In onCreate it stores the application
 * context in a static field, registers ConnectionChangeReceiver to keep networkType current, and
 * starts the JPush and FIR SDKs. The static accessors return null until onCreate has run. Callers
 * share the logged-in user and password through plain getters and setters.
 */
package com.jallebex.patient;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.jpush.android.api.JPushInterface;

import com.jallebex.patient.personal.model.User;

import im.fir.sdk.FIR;

/*
 * 记录App的全局数据
 */
public class GlobalEnvironment extends Application {

    /**
     * Static so the enum constants and the receiver can reach resources without a Context being
     * passed in.
     */
    private static Context appContext;
    private ConnectionChangeReceiver networkReceiver;

    /**
     * 网络类型
     */
    private NetworkType networkType;

    /**
     * Each constant's getTips reads a localized string through getAppContext, so it needs onCreate
     * to have run first.
     */
    public static enum NetworkType{
        MOBILE {
            @Override
            public String getTips() {
                return GlobalEnvironment.getAppContext().getResources()
                        .getString(R.string.mobile_network);
            }

        },
        WIFI {
            @Override
            public String getTips() {
                return GlobalEnvironment.getAppContext().getResources()
                        .getString(R.string.wifi_network);
            }

        },
        DISCONNECT {
            @Override
            public String getTips() {
                return GlobalEnvironment.getAppContext().getResources()
                        .getString(R.string.disable_network);
            }

        };

        public abstract String getTips();
    };

    /** 网络状态管理. */
    ConnectivityManager manager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receiver is registered, because the receiver casts
        // getAppContext() to this class.
        appContext = this.getApplicationContext();

        // 注册网络状态监听
        networkReceiver = new ConnectionChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // networkType stays null until the receiver handles its first broadcast.
        registerReceiver(networkReceiver, filter);

        // 设置极光推送
        JPushInterface.setDebugMode(false);
        JPushInterface.init(getApplicationContext());

        FIR.init(this);
    }

    public static GlobalEnvironment getEnv() {
        // The cast holds because appContext is the application object set in onCreate.
        return (GlobalEnvironment) appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 判断设备当前的网络状态
     * @return
     */
    public boolean checkNetworkState(){
        // Queries the system directly each time and does not read the cached networkType.
        boolean flag = false;
        //得到网络连接信息
        manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //去进行判断网络是否连接
        if (manager.getActiveNetworkInfo() != null) {
            flag = manager.getActiveNetworkInfo().isAvailable();
        }
        return flag;
    }
    public NetworkType getNetworkType() {
        return networkType;
    }
    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    /**
     * 已经登录的用户
     */
    private User user;

    /**
     * Returns the value stored by setUser, which is null until a user is set.
     */
    public User getUser_2() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Held only in memory for the process lifetime.
     */
    private String password;


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
