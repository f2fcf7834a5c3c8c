// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.SendMessageToWX (share request).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    /**
     * Extends no BaseReq here, unlike the real SDK's Req.
     */
    public static class Req {

        /** Share to a chat. */
        public static final int WXSceneSession = 0;

        /** Share to Moments. */
        public static final int WXSceneTimeline = 1;

        public String transaction;

        public WXMediaMessage message;

        public int scene;
    }
}
