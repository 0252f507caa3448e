/*
 * Plays the WeChat side of the SDK's exchange for tests. install registers a package under
 * WeChat's name with the signature the SDK compares against, the API level and the pay entry class
 * in its meta-data, then mounts a provider that logs each SDK query into queries. received polls
 * for the SDK's next outgoing intent to a named WeChat class and returns its extras. answer sends
 * a serialised response from WeChat's package context and runs the app's entry activity on it.
 * queries is static and shared across tests, so only install clears it.
 */
package com.meldevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the WeChat app in tests: its package, installed with the signature that the SDK checks
 * and its API level in its meta-data; its provider, which keeps the SDK's queries; what the SDK sends
 * it; and its answers, sent to the app as WeChat sends them.
 */
final class WeChatHost {
    static final String PACKAGE = "com.tencent.mm";
    static final String PAY_ENTRY = "com.tencent.mm.plugin.base.stub.WXPayEntryActivity";
    /**
     * Each entry is the query URI's last path segment, a space, then the selection args joined by
     * commas.
     */
    static final List<String> queries = new ArrayList<>();

    static void install(int apiLevel) throws Exception {
        // Reads the SDK's expected signature by reflection from its non-public static field, so
        // the fake package passes the SDK's signature check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        // The SDK reads this as WeChat's supported API level. Tests pass one below the timeline
        // level to act as an older WeChat.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", apiLevel);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Clearing before the provider is mounted drops queries left over from an earlier install.
        queries.clear();
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** The extras of the next request that the SDK sent to WeChat's class given, waiting up to 10 s. */
    static Bundle received(String entryClass) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // 200 rounds with a 50 ms sleep when nothing is queued give about 10 s. Intents for other
        // classes are consumed and skipped, and null is returned if none matches in time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(50);
            } else if (intent.getComponent() != null && entryClass.equals(intent.getComponent().getClassName())) {
                return intent.getExtras();
            }
        }
        return null;
    }

    /** Sends WeChat's answer to the app's entry activity given, and runs that activity. */
    static void answer(BaseResp resp, Class<? extends Activity> entry) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        // The SDK's own toBundle writes the response fields, so the entry activity decodes them
        // exactly as the SDK expects.
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The message is sent from a context for WeChat's package. The intent this starts is then
        // taken from the queue and used to build and run the entry activity, which delivers the
        // result to the listener.
        MMessageActV2.send(app.createPackageContext(PACKAGE, 0), args);
        Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Mounted under the SDK's provider authority. query only records the call and returns null,
     * and the write operations do nothing.
     */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            queries.add(uri.getLastPathSegment() + " " + String.join(",", args == null ? new String[0] : args));
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
