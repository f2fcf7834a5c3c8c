// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage (shared message).
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {

    public String title;

    public String description;

    public WXWebpageObject mediaObject;

    public Bitmap thumbImage;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Keeps the Bitmap as it is, while the real one compresses it into thumbData bytes.
     */
    public void setThumbImage(Bitmap thumb) {
        this.thumbImage = thumb;
    }
}
