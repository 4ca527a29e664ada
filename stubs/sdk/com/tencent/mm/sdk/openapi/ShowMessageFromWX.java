/*
 * Stand-in for the WeChat SDK's "show this content" request (type 4).
 */
package com.tencent.mm.sdk.openapi;

public class ShowMessageFromWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;

        @Override
        public int getType() {
            return 4;
        }
    }
}
