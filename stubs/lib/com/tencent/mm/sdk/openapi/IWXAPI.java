// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI. WeChat is not installed here.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /**
     * Takes only SendMessageToWX.Req, where the real IWXAPI.sendReq takes any BaseReq.
     */
    boolean sendReq(SendMessageToWX.Req req);
}
