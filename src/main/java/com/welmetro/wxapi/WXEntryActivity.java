/*
 * Handles callbacks from the WeChat SDK. onCreate builds the API object from the app id resource
 * and hands the launching intent to handleIntent, which calls onReq for requests from WeChat or
 * onResp for results of this app's own sends. Shared content is read as an int tag, followed for
 * articles by a serialized Article that passes through a class filter, and then the matching
 * screen opens. Both callbacks finish the activity, so it shows nothing of its own beyond toasts.
 */
package com.welmetro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.welmetro.R;
import com.welmetro.activity.CommentActivity;
import com.welmetro.activity.CoverActivity;
import com.welmetro.model.Article;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set in onCreate before any callback runs, and used by onReq to send its response.
     */
    private IWXAPI mWxApi;
    /**
     * Tags read as the first int of shared content: 10 opens the cover screen, and 11 is followed
     * by a serialized Article.
     */
    public final static int ID_SHARE_APP = 10;
    public final static int ID_SHARE_ARTICLE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWxApi = WXAPIFactory.createWXAPI(this, getResources().getString(
                R.string.wx_api_id));
        // Must come after mWxApi is assigned, because the callbacks it triggers use mWxApi.
        mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {

            // WeChat asks this app for content
            case 3:
                GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
                // The current time in milliseconds, as a decimal string, serves as the transaction
                // id.
                resp.transaction = Long.toString(System.currentTimeMillis());
                resp.errCode = -5;
                resp.errStr = "糗友百科不支持被动获取帖子";
                mWxApi.sendResp(resp);
                break;
            // WeChat hands over shared content to show
            case 4:
                InputStream is = null;
                try {
                    ShowMessageFromWX.Req sreq = (ShowMessageFromWX.Req) req;
                    WXAppExtendObject obj = (WXAppExtendObject) sreq.message.mediaObject;
                    // Inline bytes take priority, and the file path is read only when no bytes
                    // were sent.
                    if (obj.fileData == null) {
                        is = new FileInputStream(obj.filePath);
                    } else {
                        is = new ByteArrayInputStream(obj.fileData);
                    }

                    // Any class outside the allowed packages throws here or in readObject, and
                    // that exception goes to the log below.
                    ObjectInputStream ois = openSharedStream(is);
                    int objType = ois.readInt();
                    switch (objType) {
                        case ID_SHARE_APP:
                            Toast.makeText(this, "您已经安装了好友推荐的糗友百科",
                                    Toast.LENGTH_LONG).show();
                            startActivity(new Intent(this, CoverActivity.class));
                            break;
                        case ID_SHARE_ARTICLE:
                            Article article = (Article) ois.readObject();
                            Intent intent = new Intent(this,
                                    CommentActivity.class);
                            intent.putExtra("ARTICLE", article);
                            intent.putExtra("src", "weixin");
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    ois.close();
                    is.close();
                } catch (Exception e) {
                    // Any failure, such as a cast error on a different media type or a rejected
                    // class, is only logged, and no screen opens.
                    Log.e("share", e.toString());
                } finally {
                    // Content that fails to read skips the closes above; the file is closed here.
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                }
                break;

            default:
                break;
        }
        // Runs for every request type, after any screen above has been started.
        finish();
    }

    /**
     * Checks each class descriptor with isSharedType before resolving it, and refuses every
     * dynamic proxy.
     */
    private static ObjectInputStream openSharedStream(InputStream is)
            throws IOException {
        return new ObjectInputStream(is) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                if (!isSharedType(desc.getName())) {
                    throw new InvalidClassException(desc.getName(),
                            "unexpected class in shared content");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
                    throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy",
                        "unexpected class in shared content");
            }
        };
    }

    /**
     * Strips leading '[' markers, accepts a one-character remainder such as "I" from "[I", and
     * unwraps "L...;". For example, "[Ljava.lang.String;" becomes "java.lang.String", whose
     * package "java.lang" is accepted. Packages must match exactly, so "java.util.concurrent"
     * fails.
     */
    private static boolean isSharedType(String name) {
        String element = name;
        while (element.startsWith("[")) {
            element = element.substring(1);
        }
        if (element.length() == 1) {
            return true;
        }
        if (element.startsWith("L") && element.endsWith(";")) {
            element = element.substring(1, element.length() - 1);
        }
        int dot = element.lastIndexOf('.');
        String pkg = dot < 0 ? "" : element.substring(0, dot);
        // The model package comes from Article's own class name rather than a fixed string.
        String articleName = Article.class.getName();
        String modelPkg = articleName.substring(0, articleName.lastIndexOf('.'));
        return pkg.equals(modelPkg) || pkg.equals("java.lang")
                || pkg.equals("java.util");
    }

    @Override
    public void onResp(BaseResp resp) {
        int result = 0;

        // Codes other than the three listed show the unknown-error message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.msg_share_ok;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.msg_share_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.msg_share_deny;
                break;
            default:
                result = R.string.msg_share_unknown_error;
                break;
        }

        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        finish();
    }
}
