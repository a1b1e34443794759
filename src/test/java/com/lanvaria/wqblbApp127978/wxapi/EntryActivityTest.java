/*
 * Robolectric tests that a WeChat reply reaching an entry activity settles a Wechat plugin call
 * still open in the page. Setup makes one plugin call and keeps its callback. replyTo sends a
 * response through the OpenSDK channel and builds the entry activity from the intent Robolectric
 * recorded. Each test then checks the first result the callback holds.
 */
package com.lanvaria.wqblbApp127978.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanvaria.wqblbApp127978.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.PluginResult;
import org.apache.cordova.RecordingCallback;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    /**
     * The tests expect this callback's first result to come from the reply, so the setup call
     * itself must send nothing.
     */
    private RecordingCallback pending;

    @Before
    public void leaveAPendingCallback() throws Exception {
        // setup() runs onCreate, so loadUrl has already built the web view and plugin manager that
        // the lookup reads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pending = new RecordingCallback();
        // org.json accepts this lenient array, with its unquoted keys and single-quoted strings.
        RecordingCallback.plugin(main, "Wechat").execute("openMiniProgram",
                new JSONArray("[{userName: 'gh_0', path: '', miniprogramType: 0}]"), pending);
    }

    /** WeChat's side: its reply, sent through the SDK's channel to the entry activity. */
    private static <T extends Activity> T replyTo(Class<T> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // toBundle wrote the response fields; this token entry is added as in a reply from WeChat.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=wx0000000000000000";
        args.bundle = bundle;
        // Under Robolectric the start is only recorded, so the activity runs when the next line
        // builds it.
        assertTrue(MMessageActV2.send(app, args));
        // Building from the recorded intent hands WeChat's bundle to the entry activity's
        // onCreate; the tests expect the result to be sent during this setup.
        return Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void signInReplyGivesItsCodeAndStateAndFinishes() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "0a1b2c";
        resp.state = "wechat";

        WXEntryActivity entry = replyTo(WXEntryActivity.class, resp);

        // poll, not next: the result must already be present, or the next line fails on null.
        PluginResult result = pending.results.poll();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject signIn = new JSONObject(result.getMessage());
        assertEquals("0a1b2c", signIn.getString("code"));
        assertEquals("wechat", signIn.getString("state"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void cancelledPaymentGivesTheCancelError() throws Exception {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;

        replyTo(WXPayEntryActivity.class, resp);

        PluginResult result = pending.results.poll();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // getStrMessage gives the plain string; getMessage would give it JSON-quoted.
        assertEquals(Wechat.ERROR_WECHAT_RESPONSE_USER_CANCEL, result.getStrMessage());
    }
}
