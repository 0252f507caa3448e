/*
 * Wraps the WeChat open SDK for an Android app: sharing text or an image, opening a mini program,
 * requesting an authorization login and starting an app payment. Each public entry point first
 * gets an IWXAPI from getWxAPI, which registers the app id once per process and then hands out a
 * fresh API instance. Payment has two paths. weChatPay builds and signs a unified-order XML
 * request on a coroutine, posts it, parses the reply and signs the client-side fields again.
 * weChatPayStart takes fields that were already signed, as JSON. The listener fields keep only the
 * most recent caller's listener, and each new call overwrites the previous one.
 */
package com.meldevio

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log

import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TreeMap

import javax.xml.parsers.DocumentBuilderFactory

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

object WeChatUtil {
    /**
     * Sent as mch_id in the order XML and its signature; on the weChatPay path it also becomes the
     * PayReq partnerId through PARTNER_ID.
     */
    private const val MCH_ID = "YOUR_WECHAT_MCH_ID"
    private const val PARTNER_ID = MCH_ID
    /**
     * Appended as the final "key=" pair in both signature strings, after the sorted fields rather
     * than sorted among them.
     */
    private const val API_KEY = ""
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Process-wide and never reset, so registerApp runs at most once per process.
     */
    private var isRegister2WX = false

    //统一下单地址
    var prepayXmlUrl = "https://api.mch.weixin.qq.com/pay/unifiedorder"

    /**
     * Returns a new IWXAPI on every call; on the first call, regToWX registers the app id before
     * this instance is created.
     */
    private fun getWxAPI(context: Context): IWXAPI {
        if (!isRegister2WX) regToWX(context)
        return WXAPIFactory.createWXAPI(context, APP_ID)
    }

    private fun regToWX(context: Context) {
        // The flag must be set before the nested getWxAPI call, otherwise getWxAPI would call
        // regToWX again and recurse without end.
        isRegister2WX = true
        getWxAPI(context).registerApp(APP_ID)
    }

    fun isWxAppInstall(context: Context) = getWxAPI(context).isWXAppInstalled

    //启动微信小程序
    @JvmStatic
    @JvmOverloads
    fun launchApplet(context: Context, userName: String = "YOUR_MINI_PROGRAM_ORIGINAL_ID", path: String = "") {
        val wxAPI = getWxAPI(context)
        // Only the user name, path and release type are sent; nothing here waits for or reports a
        // result.
        val req = WXLaunchMiniProgram.Req()
        req.userName = userName//原始ID
        req.path = path
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE//默认正式版本
        wxAPI.sendReq(req)
    }

    //分享文字 TIMELINE分享到朋友圈,  SESSION分享给朋友,   FAV分享到微信收藏,  使用时选一个就可以了
    @JvmStatic
    @JvmOverloads
    fun shareText2WX(context: Context, scene: Int = 1, text: String = "Paint.ly") {
        val wxAPI = getWxAPI(context)
        //初始化一个WXTextObject对象
        val textObj = WXTextObject()
        textObj.text = text
        //用WXTextObject对象初始化一个WXMediaMessage对象
        val msg = WXMediaMessage()
        msg.mediaObject = textObj
        msg.description = text
        //构造一个Req
        val req = SendMessageToWX.Req()
        // The transaction tag is the current millisecond count; the image share adds an "img"
        // prefix so the two kinds of request can be told apart.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        // selectScene may override the requested scene with the session scene on older WeChat
        // versions.
        selectScene(req, scene, wxAPI)
        wxAPI.sendReq(req)
    }

    /**
     * Set only by sharePhoto2WX; shareText2WX leaves it unchanged.
     */
    var onShareResult: OnShareResultListener? = null
    //转发图片
    @JvmStatic
    @JvmOverloads
    fun sharePhoto2WX(
        context: Context,
        scene: Int = 1,
        content: String = "Paint.ly",
        bmp: Bitmap,
        defaultW: Int = 150,
        onShareResultListener: OnShareResultListener
    ) {
        // The check runs before the listener is stored, so an oversized bitmap throws and leaves
        // the earlier listener in place.
        if (bmp.width > 2048 || bmp.height > 2048) {
            //微信分享 对图片大小有限制
            throw RuntimeException("the bitmap is too large")
        }
        onShareResult = onShareResultListener
        val wxAPI = getWxAPI(context)
        val imgObj = WXImageObject(bmp)
        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        //设置缩略图
        val defaultHeight = defaultW / (bmp.width.toFloat() / bmp.height)
        val thumbBmp = Bitmap.createScaledBitmap(bmp, defaultW, defaultHeight.toInt(), true)
        // createScaledBitmap can return the source itself when no scaling is needed, so this check
        // avoids recycling the thumbnail; in every other case the caller's bitmap is recycled and
        // must not be used afterwards.
        if (thumbBmp !== bmp && !bmp.isRecycled) {
            bmp.recycle()
        }
        // bmpToByteArray also recycles the thumbnail once it is encoded.
        msg.thumbData = bmpToByteArray(thumbBmp, true)
        msg.description = content

        val req = SendMessageToWX.Req()
        req.transaction = "img" + System.currentTimeMillis()
        req.message = msg
        selectScene(req, scene, wxAPI)
        wxAPI.sendReq(req)
    }

    @JvmStatic
    fun weChatPay(
        context: Context,
        userId: String,
        description: String,
        price: Double,
        notifyUrl: String,
        onPayResultListener: OnPayResultListener,
    ) {
        onPayResult = onPayResultListener
        val wxAPI = getWxAPI(context)
        GlobalScope.launch {
            // The price is turned into the integer amount the order uses, for example 12.5 becomes
            // 1250. If prePay returns null, the coroutine ends without sending a request or
            // calling the listener.
            val payInfoBean = prePay(context, userId, description, (price * 100).toInt(), notifyUrl)
                ?: return@launch
            logE("DEV==pay start", payInfoBean)
            val req = PayReq()
            req.appId = APP_ID
            req.partnerId = PARTNER_ID
            req.prepayId = payInfoBean.prepay_id
            // This fixed value is also the "package" entry signed in getPrePayId, so the two must
            // stay equal.
            req.packageValue = "Sign=WXPay"
            req.nonceStr = payInfoBean.nonceStr
            // The nonce and timestamp must be exactly the values signed in getPrePayId, or the
            // signature will not match.
            req.timeStamp = payInfoBean.timeStamp
            req.sign = payInfoBean.sign
            wxAPI.sendReq(req)
        }
    }

    @JvmStatic
    fun weChatPayStart(context: Context, purchaseJson: String, onPayResultListener: OnPayResultListener) {
        onPayResult = onPayResultListener
        val wxAPI = getWxAPI(context)
        val req = PayReq()
        // getString throws if any of the seven keys is missing, after the listener has already
        // been replaced.
        val json = JSONObject(purchaseJson)
        req.appId = json.getString("appid")
        req.partnerId = json.getString("partnerid")
        req.prepayId = json.getString("prepayid")
        req.packageValue = json.getString("package")
        req.nonceStr = json.getString("noncestr")
        req.timeStamp = json.getString("timestamp")
        req.sign = json.getString("sign")
        wxAPI.sendReq(req)
    }

    private fun getWeChatPreparePayBody(
        context: Context,
        userId: String, description: String, price: Int, url: String
    ): String {
        // The nonce and trade number are computed once and used in both the XML and the signature;
        // computing them again would change the values and break the signature.
        val nonceStr = getNonceStr()
        val tradeNo = getWeChatPayOrderTradeNo(userId)
        val ipAddress = IPUtil.getIpAddress(context)
        val sb = StringBuffer()
        sb.append("<appid>$APP_ID</appid>")
        sb.append("<mch_id>$MCH_ID</mch_id>")
        sb.append("<nonce_str>$nonceStr</nonce_str>")
        // Only body, out_trade_no and notify_url are escaped in the XML, while the signature uses
        // the raw strings, which are the values a parser recovers from the escaped text.
        sb.append("<body>${TextUtils.htmlEncode(description)}</body>")
        sb.append("<out_trade_no>${TextUtils.htmlEncode(tradeNo)}</out_trade_no>")
        sb.append("<total_fee>$price</total_fee>")
        sb.append("<spbill_create_ip>$ipAddress</spbill_create_ip>")
        sb.append("<notify_url>${TextUtils.htmlEncode(url)}</notify_url>")
        sb.append("<trade_type>APP</trade_type>")
        sb.append("<sign>${getWeChatPrePaySign(APP_ID, MCH_ID, nonceStr, description, tradeNo, price, ipAddress, url, "APP")}</sign>")
        return "<xml>$sb</xml>"
    }

    /**
     * Blocks on network I/O and returns null on a non-200 status or on any exception, including a
     * failure to parse the reply.
     */
    private fun prePay(
        context: Context,
        userId: String, description: String, price: Int, notifyUrl: String
    ): WeChatPayBean? {
        try {
            logE(msg = "prePay start")
            val url = URL(prepayXmlUrl)
            val httpURLConnection = url.openConnection() as HttpURLConnection
            httpURLConnection.requestMethod = "POST"
            httpURLConnection.doOutput = true
            httpURLConnection.doInput = true
            httpURLConnection.useCaches = false
            httpURLConnection.connectTimeout = 10000
            httpURLConnection.readTimeout = 10000
            val body = getWeChatPreparePayBody(context, userId, description, price, notifyUrl)
            logE("pre_pay_xml==", body)
            val outputStreamWriter = OutputStreamWriter(httpURLConnection.outputStream, "UTF-8")
            outputStreamWriter.write(body)
            outputStreamWriter.flush()
            outputStreamWriter.close()

            // Getting the output stream has already opened the connection, so this call changes
            // nothing.
            httpURLConnection.connect()
            logE(msg = "prepare pay == ${httpURLConnection.responseCode}")
            if (httpURLConnection.responseCode == 200) {
                val inputStream = httpURLConnection.inputStream
                val outputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                // The reply bytes are decoded with the platform default charset.
                val string = outputStream.toString()
                inputStream.close()
                outputStream.close()
                httpURLConnection.disconnect()
                logE(msg = "prePay end == $string")
                return getPrePayId(string)
            }
            return null
        } catch (e: Exception) {
            logE(msg = e.message.toString())
        }
        logE(msg = "prePay end end")
        return null
    }

    /**
     * The nonce from the server's reply is reused for the client signature, and the timestamp is
     * in whole seconds, for example 12345678 ms gives "12345".
     */
    private fun getPrePayId(prePayXmlString: String): WeChatPayBean {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        // Entity references in the reply are not expanded while parsing.
        documentBuilderFactory.isExpandEntityReferences = false
        val documentBuilder = documentBuilderFactory.newDocumentBuilder()
        val byteArrayInputStream = ByteArrayInputStream(prePayXmlString.toByteArray())
        val document = documentBuilder.parse(byteArrayInputStream)

        // TreeMap sorts the keys alphabetically (appid, noncestr, package, partnerid, prepayid,
        // timestamp), which gives the key order the signature string needs; these lowercase keys
        // are the signed names, not the PayReq field names.
        val treeMap = TreeMap<Any, Any>()
        val appId = document.getElementsByTagName("appid").item(0).textContent
        val prepayId = document.getElementsByTagName("prepay_id").item(0).textContent
        val partnerId = document.getElementsByTagName("mch_id").item(0).textContent
        val nonceStr = document.getElementsByTagName("nonce_str").item(0).textContent
        val timeStampSeconds = System.currentTimeMillis() / 1000
        val time = "$timeStampSeconds"
        treeMap["appid"] = appId
        treeMap["prepayid"] = prepayId
        treeMap["partnerid"] = partnerId
        treeMap["package"] = "Sign=WXPay"
        treeMap["noncestr"] = nonceStr
        treeMap["timestamp"] = time
        val sign = getReSignPrepayId(treeMap)
        return WeChatPayBean(prepayId, sign, nonceStr, time)
    }

    private fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean = true): ByteArray {
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle && !bmp.isRecycled) {
            bmp.recycle()
        }
        val result = output.toByteArray()
        output.close()
        return result
    }

    private fun selectScene(req: SendMessageToWX.Req, scene: Int, wxAPI: IWXAPI) {
        // 1 maps to timeline, 2 to favorites, 3 to a specified contact, and any other value to a
        // chat session.
        when (scene) {
            1 -> req.scene = SendMessageToWX.Req.WXSceneTimeline
            2 -> req.scene = SendMessageToWX.Req.WXSceneFavorite
            3 -> req.scene = SendMessageToWX.Req.WXSceneSpecifiedContact
            else -> req.scene = SendMessageToWX.Req.WXSceneSession
        }
        //旧版本微信只分享给朋友
        if (wxAPI.wxAppSupportAPI < Build.TIMELINE_SUPPORTED_SDK_INT) {
            req.scene = SendMessageToWX.Req.WXSceneSession
        }
    }

    /**
     * The tag is "DEV==" plus log, so the default tag reads "DEV==DEV==".
     */
    fun logE(log: String = "DEV==", msg: Any?) {
        Log.e("DEV==$log", msg?.toString())
    }

    /**
     * Produces the MD5 digest as 32 lowercase hex characters, or an empty string if the digest
     * cannot be computed.
     */
    private fun getMessageDigest(buffer: ByteArray): String {
        var digest = ""
        try {
            val hexString = "0123456789abcdef".toCharArray()
            val instance = MessageDigest.getInstance("MD5")
            instance.update(buffer)
            val bytes = instance.digest()
            val resultCharArray = CharArray(bytes.size * 2)
            var index = 0
            for (aByte in bytes) {
                // ushr and the 0xf mask take the nibbles of the byte's bit pattern, so the byte
                // -89 (0xA7) yields 'a' then '7' rather than a sign-extended value.
                resultCharArray[index++] = hexString[aByte.toInt().ushr(4) and 0xf]
                resultCharArray[index++] = hexString[aByte.toInt() and 0xf]
            }
            digest = String(resultCharArray)
        } catch (e: Exception) {

        }
        return digest
    }

    private fun getNonceStr(): String {
        // The nonce comes from only 10000 possible inputs, each hashed from its decimal text, for
        // example "42".
        val nextInt = Random().nextInt(10000)
        val msg = "$nextInt".toByteArray()
        return getMessageDigest(msg)
    }

    //统一下单签名
    private fun getWeChatPrePaySign(
        appId: String, partnerId: String, nonceStr: String, description: String, tradeNo: String,
        price: Int, ipAddress: String, url: String, tradeType: String
    ): String {
        // The sorted order is appid, body, mch_id, nonce_str, notify_url, out_trade_no,
        // spbill_create_ip, total_fee, trade_type, joined as "k=v&" pairs.
        val treeMap: TreeMap<String, String> = TreeMap()
        treeMap["appid"] = appId
        treeMap["mch_id"] = partnerId
        treeMap["nonce_str"] = nonceStr
        treeMap["body"] = description
        treeMap["out_trade_no"] = tradeNo
        treeMap["total_fee"] = "$price"
        treeMap["spbill_create_ip"] = ipAddress
        treeMap["notify_url"] = url
        treeMap["trade_type"] = tradeType

        val builder = StringBuilder()
        for (entry in treeMap.entries) {
            builder.append(entry.key + "=" + entry.value + "&")
        }
        builder.append("key=$API_KEY")
        return getMessageDigest(builder.toString().toByteArray()).uppercase(Locale.ENGLISH)
    }

    private fun getWeChatPayOrderTradeNo(userId: String = "text"): String {
        // The result is the user id followed by 14 digits of local time, so two orders for the
        // same user in the same second get the same number.
        return userId + SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
            .format(Date(System.currentTimeMillis()))
    }

    //客户端调起支付的二次签名
    private fun getReSignPrepayId(treeMap: TreeMap<Any, Any>): String {
        val stringBuilder = StringBuilder()
        for (entry in treeMap.entries) {
            val key = entry.key
            val value = entry.value
            stringBuilder.append("$key=$value&")
        }
        stringBuilder.append("key=$API_KEY")
        logE("pay_resign_prepayId", stringBuilder)
        return getMessageDigest(stringBuilder.toString().toByteArray()).uppercase(Locale.ENGLISH)
    }

    var onPayResult: OnPayResultListener? = null

    var logInListener: OnLogInListener? = null

    //微信授权登陆
    @JvmStatic
    fun weChatLogin(context: Context, logInListener: OnLogInListener) {
        // The listener is stored before the install check, so it is replaced even when the request
        // is never sent.
        this.logInListener = logInListener
        val wxAPI = getWxAPI(context)
        if (isWxAppInstall(context)) {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // The SDK returns this state value with the authorization response.
            req.state = "wechat_sdk_demo_test"
            wxAPI.sendReq(req)
        } else {
            // If WeChat is not installed, the callback runs at once on the caller's thread with
            // code "-1".
            logInListener.onLogInResult("-1", "notinstall")
        }
    }


}
