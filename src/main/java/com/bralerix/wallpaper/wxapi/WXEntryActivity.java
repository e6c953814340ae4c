/*
 * Activity that WeChat opens with the result of a login request. A successful authorization code
 * is exchanged over HTTP for tokens. tokenHandler parses the reply on the main thread and
 * broadcasts it within the app as "getAccessToken". Every failure broadcasts the same action with
 * no extras, and the screen finishes once the broadcast is sent.
 */
package com.bralerix.wallpaper.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import util.HttpHelper;

/**
 * WeChat starts this screen with its answer to the login request. The code it brings is
 * exchanged for a token, which MainActivity receives in the "getAccessToken" broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI wxApi;

    /**
     * Reads the HTTP reply from the message's "result" string. If the reply is not JSON or lacks
     * any of the four fields, a fresh empty intent replaces the part-filled one.
     */
    private Handler tokenHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent("getAccessToken");
            try {
                JSONObject json = new JSONObject(msg.getData().getString("result"));
                intent.putExtra("openId", json.getString("openid"));
                intent.putExtra("accessToken", json.getString("access_token"));
                intent.putExtra("refreshToken", json.getString("refresh_token"));
                intent.putExtra("scope", json.getString("scope"));
            } catch (JSONException e) {
                intent = new Intent("getAccessToken");
            }
            sendTokenBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // Finishes at once when the intent carries nothing the SDK recognises.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current and passes the new intent to the SDK when this screen is reused.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful login response carries a code worth exchanging. Cancellations, denials
        // and other response types go straight to the empty failure broadcast.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            HttpHelper.request(tokenHandler, String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    APP_ID, "YOUR_WECHAT_APP_SECRET", ((SendAuth.Resp) resp).code), 1);
        } else {
            sendTokenBroadcast(new Intent("getAccessToken"));
        }
    }

    private void sendTokenBroadcast(Intent intent) {
        // MainActivity's receiver is not exported: the broadcast stays inside the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }
}
