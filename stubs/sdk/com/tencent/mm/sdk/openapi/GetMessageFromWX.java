/*
 * Stand-in for the WeChat SDK's content request (type 3) and its response.
 */
package com.tencent.mm.sdk.openapi;

public class GetMessageFromWX {
    public static class Req extends BaseReq {
        @Override
        public int getType() {
            return 3;
        }
    }

    public static class Resp extends BaseResp {
    }
}
