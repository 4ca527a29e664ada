/*
 * Stand-in for the WeChat SDK's factory. There is no WeChat client here: registerApp succeeds,
 * sendReq and sendResp answer false and the supported API level is 0. handleIntent reads an
 * Intent of this stand-in's own simple form and calls the handler:
 *   "wx_type" 3: a content request;
 *   "wx_type" 4: a show request, its app data in "wx_file_data" (byte[]) or "wx_file_path";
 *   any other "wx_type": a response with "wx_err_code" and "wx_err_str".
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context ctx, String appId) {
        return createWXAPI(ctx, appId, false);
    }

    public static IWXAPI createWXAPI(Context ctx, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.i("wx-sdk", "no WeChat client for request type " + req.getType());
                return false;
            }

            @Override
            public boolean sendResp(BaseResp resp) {
                Log.i("wx-sdk", String.format("no WeChat client for response %d: %s", resp.errCode, resp.errStr));
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("wx_type")) {
                    return false;
                }
                int type = intent.getIntExtra("wx_type", 0);
                if (type == 3) {
                    handler.onReq(new GetMessageFromWX.Req());
                } else if (type == 4) {
                    WXAppExtendObject obj = new WXAppExtendObject();
                    obj.fileData = intent.getByteArrayExtra("wx_file_data");
                    obj.filePath = intent.getStringExtra("wx_file_path");
                    ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
                    req.message = new WXMediaMessage();
                    req.message.mediaObject = obj;
                    handler.onReq(req);
                } else {
                    BaseResp resp = new BaseResp();
                    resp.errCode = intent.getIntExtra("wx_err_code", 0);
                    resp.errStr = intent.getStringExtra("wx_err_str");
                    handler.onResp(resp);
                }
                return true;
            }
        };
    }
}
