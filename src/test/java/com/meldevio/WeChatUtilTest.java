/*
 * Robolectric tests of WeChatUtil against WeChatHost. Each test installs the fake WeChat, calls a
 * WeChatUtil entry point, then decodes what the SDK sent to WeChat's activity or provider. Where a
 * callback matters, the test sends an answer back through WXEntryActivity or WXPayEntryActivity
 * and collects the listener calls in answers as "code msg". The payment test also runs a local
 * unified-order HTTP server and checks the order XML and both signatures the client computes.
 */
package com.meldevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dk.find.hidden.object.house.cn.wxapi.WXEntryActivity;
import com.dk.find.hidden.object.house.cn.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wxpay.UnifiedOrderServer;

@RunWith(RobolectricTestRunner.class)
public class WeChatUtilTest {
    /**
     * The WeChat activity that receives share and login requests. Payments go to
     * WeChatHost.PAY_ENTRY instead.
     */
    private static final String WX_ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
    /**
     * The lowest API level that supports timeline sharing. One less makes the host an older
     * WeChat.
     */
    private static final int TIMELINE_API = Build.TIMELINE_SUPPORTED_SDK_INT;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    private SendMessageToWX.Req sentMessage() throws Exception {
        return new SendMessageToWX.Req(WeChatHost.received(WX_ENTRY));
    }

    /** WeChat Pay's sign: MD5 of the sorted fields and the key, in upper case. */
    private static String sign(Map<String, String> fields) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        text.append("key=");
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes());
        return String.format("%032X", new BigInteger(1, digest));
    }

    @Test
    public void wxAppInstalledOnlyWithWeChat() throws Exception {
        // With no WeChat package installed the check is false, so the result depends on the
        // installed package.
        assertFalse(WeChatUtil.INSTANCE.isWxAppInstall(app));
        WeChatHost.install(TIMELINE_API);
        assertTrue(WeChatUtil.INSTANCE.isWxAppInstall(app));
    }

    @Test
    public void launchAppletAsksWeChatForMiniProgram() throws Exception {
        WeChatHost.install(TIMELINE_API);
        WeChatUtil.launchApplet(app, "gh_123", "pages/index");
        // The launch is seen only as a provider query, made up of the path segment, then the app
        // id, user name, page path, 0 and an empty last argument.
        assertTrue(WeChatHost.queries.contains("launchWXMiniprogram " + WeChatUtil.APP_ID + ",gh_123,pages/index,0,"));
    }

    @Test
    public void shareTextGoesToSceneAskedAndOldWeChatGetsChat() throws Exception {
        WeChatHost.install(TIMELINE_API);
        // Each pair is the scene number passed to shareText2WX and the SDK scene expected: 1
        // timeline, 2 favourites, 0 chat.
        int[][] scenes = {{1, SendMessageToWX.Req.WXSceneTimeline}, {2, SendMessageToWX.Req.WXSceneFavorite},
                {0, SendMessageToWX.Req.WXSceneSession}};
        for (int[] scene : scenes) {
            WeChatUtil.shareText2WX(app, scene[0], "hello");
            SendMessageToWX.Req req = sentMessage();
            assertEquals(scene[1], req.scene);
            assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        }
        // Reinstalling with an API level one below the timeline level turns a timeline request (1)
        // into a chat share.
        WeChatHost.install(TIMELINE_API - 1);
        WeChatUtil.shareText2WX(app, 1, "hello");
        assertEquals(SendMessageToWX.Req.WXSceneSession, sentMessage().scene);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics never hands back the same bitmap when scaling
    public void sharePhotoSendsPictureWithThumbnailAndAnswerReachesListener() throws Exception {
        WeChatHost.install(TIMELINE_API);
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A 300×200 picture with thumbnail width 150 must give a 150×100 thumbnail, keeping the
        // 3:2 ratio.
        WeChatUtil.sharePhoto2WX(app, 1, "look", picture, 150, (code, msg) -> answers.add(code + " " + msg));
        SendMessageToWX.Req req = sentMessage();
        assertEquals("look", req.message.description);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(100, thumb.getHeight());

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        WeChatHost.answer(resp, WXEntryActivity.class);
        // The share reply has errCode 0 and no errStr, so the listener gets "0 " because the null
        // text becomes empty.
        assertEquals(List.of("0 "), answers);

        // A picture already at the thumbnail's size is its own thumbnail.
        Bitmap small = Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        // copy(..., false) makes an immutable bitmap already at 150×100. Its thumbnail must still
        // come out non-empty.
        WeChatUtil.sharePhoto2WX(app, 1, "small", small, 150, (code, msg) -> answers.add(code + " " + msg));
        assertTrue(sentMessage().message.thumbData.length > 0);
    }

    @Test
    public void sharePhotoRefusesPictureOver2048() throws Exception {
        WeChatHost.install(TIMELINE_API);
        try {
            // 2049 pixels is one past the limit, so the call must throw with that message before
            // any intent is started.
            WeChatUtil.sharePhoto2WX(app, 1, "big", Bitmap.createBitmap(2049, 10, Bitmap.Config.ARGB_8888),
                    150, (code, msg) -> answers.add(code));
            fail();
        } catch (RuntimeException e) {
            assertEquals("the bitmap is too large", e.getMessage());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weChatPayOrdersFromServerSignsAndAnswerReachesListener() throws Exception {
        WeChatHost.install(TIMELINE_API);
        // Port 0 lets the server take any free port, which is then read back from its address to
        // build the order URL.
        HttpServer server = UnifiedOrderServer.start(0);
        try {
            WeChatUtil.INSTANCE.setPrepayXmlUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/pay/unifiedorder");
            WeChatUtil.weChatPay(app, "user7", "100 coins", 6.0, "http://127.0.0.1/notify",
                    (code, msg) -> answers.add(code + " " + msg));
            PayReq req = new PayReq();
            req.fromBundle(WeChatHost.received(WeChatHost.PAY_ENTRY));

            // The order XML that WeChatUtil posts is taken from its log tag, then split into a map
            // of tag name to text by matching <tag>text</tag> pairs.
            String order = ShadowLog.getLogsForTag("DEV==pre_pay_xml==").get(0).msg;
            Map<String, String> fields = new TreeMap<>();
            Matcher field = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(order);
            while (field.find()) {
                fields.put(field.group(1), field.group(2));
            }
            // An amount of 6.0 must be sent as total_fee 600, a factor of 100.
            assertEquals("600", fields.get("total_fee"));
            assertEquals(IPUtil.getIpAddress(app), fields.get("spbill_create_ip"));
            assertTrue(fields.get("out_trade_no").startsWith("user7"));
            // remove takes the sign out of the map and returns it, so the map given to sign holds
            // only the signed fields.
            assertEquals(fields.remove("sign"), sign(fields));

            assertEquals(WeChatUtil.APP_ID, req.appId);
            // The prepay id must come from the local server, which makes ids that start with wx.
            assertTrue(req.prepayId.startsWith("wx"));
            assertEquals(fields.get("nonce_str"), req.nonceStr);
            assertEquals("Sign=WXPay", req.packageValue);
            // The second sign covers the six client-side pay fields under their request names.
            assertEquals(sign(Map.of("appid", req.appId, "partnerid", req.partnerId, "prepayid", req.prepayId,
                    "package", req.packageValue, "noncestr", req.nonceStr, "timestamp", req.timeStamp)), req.sign);
        } finally {
            server.stop(0);
        }
        // Sent after the server stops: a cancelled payment (-2, "cancel") sent through
        // WXPayEntryActivity must reach the pay listener as "-2 cancel".
        PayResp resp = new PayResp();
        resp.errCode = -2;
        resp.errStr = "cancel";
        WeChatHost.answer(resp, WXPayEntryActivity.class);
        assertEquals(List.of("-2 cancel"), answers);
    }

    @Test
    public void weChatPayStartSendsServersRequest() throws Exception {
        WeChatHost.install(TIMELINE_API);
        // A payment JSON from a server is passed through unchanged, each field landing in the
        // matching PayReq field.
        WeChatUtil.weChatPayStart(app, "{\"appid\":\"wxa\",\"partnerid\":\"p1\",\"prepayid\":\"wx9\",\"package\":"
                + "\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"S1\"}", (code, msg) -> { });
        PayReq req = new PayReq();
        req.fromBundle(WeChatHost.received(WeChatHost.PAY_ENTRY));
        assertArrayEquals(new String[]{"wxa", "p1", "wx9", "Sign=WXPay", "n1", "1700000000", "S1"},
                new String[]{req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign});
    }

    @Test
    public void weChatLoginWithoutWeChatAnswersNotInstalled() throws Exception {
        // With no WeChat installed, the login listener is called at once with "-1 notinstall" and
        // no intent is started.
        WeChatUtil.weChatLogin(app, (code, msg) -> answers.add(code + " " + msg));
        assertEquals(List.of("-1 notinstall"), answers);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weChatLoginAsksForAuthAndCodeReachesListener() throws Exception {
        WeChatHost.install(TIMELINE_API);
        WeChatUtil.weChatLogin(app, (code, msg) -> answers.add(code + " " + msg));
        SendAuth.Req req = new SendAuth.Req(WeChatHost.received(WX_ENTRY));
        // Login asks for the snsapi_userinfo scope. A successful answer hands the auth code itself
        // to the listener.
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "auth-code-1";
        WeChatHost.answer(resp, WXEntryActivity.class);
        assertEquals(List.of("0 auth-code-1"), answers);
    }
}
