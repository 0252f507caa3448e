/*
 * Robolectric tests for the store and channel helpers and the saved user settings. Each store test
 * registers packages through the shadow package manager, calls a helper, then reads the intent
 * that the helper started to learn which store package the market link was pinned to. The test
 * build's channel is the one checked in channelComesFromManifest, so its store is the YINGYONGBAO
 * package. The settings test reads the preferences XML on disk to prove the values were written,
 * not only cached.
 */
package com.meldevio.FindingGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.QueuedWork;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdChannelUtilTest {
    /**
     * The market deep link that every store intent must carry, holding the app's package id.
     */
    private static final String MARKET = "market://details?id=com.dk.find.hidden.object.house.cn";
    private static final String YINGYONGBAO = "com.tencent.android.qqdownloader";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds a package to the shadow package manager. The tests below show that the helpers ignore a
     * package whose application is disabled, as if it were not installed.
     */
    private void install(String pkg, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The store package that the started market intent is pinned to, or null for none. */
    private String marketPackage() {
        // Takes the next started intent from the queue and checks the action and the link. Each
        // call consumes one intent, so the calls must match the helper calls one for one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(MARKET, intent.getDataString());
        return intent.getPackage();
    }

    @Test
    public void channelComesFromManifest() {
        assertEquals("yingyongbao", AdChannelUtil.getAppChannelNAME(app));
    }

    @Test
    public void platformMarketPinsChannelStoreOnlyWhenInstalledAndEnabled() {
        install("com.huawei.appmarket", true);
        AdChannelUtil.checkPlatformMarket(app);
        assertNull(marketPackage());
        install(YINGYONGBAO, false);
        AdChannelUtil.checkPlatformMarket(app);
        assertNull(marketPackage());
        install(YINGYONGBAO, true);
        AdChannelUtil.checkPlatformMarket(app);
        assertEquals(YINGYONGBAO, marketPackage());
    }

    @Test
    public void storeReviewPrefersChannelThenFirstInstalledStoreThenNone() {
        AdChannelUtil.checkStoreReview(app);
        assertNull(marketPackage());
        install("com.taptap", true);
        install("com.oppo.market", true);
        install("com.huawei.appmarket", false);
        AdChannelUtil.checkStoreReview(app);
        assertEquals("com.oppo.market", marketPackage());
        install(YINGYONGBAO, true);
        AdChannelUtil.checkStoreReview(app);
        assertEquals(YINGYONGBAO, marketPackage());
    }

    @Test
    public void existAppShopIsFirstInstalledEnabledStoreInListOrder() {
        assertEquals("", AdChannelUtil.getExistAppShop(app));
        install("com.meizu.mstore", true);
        install("com.bbk.appstore", true);
        install("com.huawei.appmarket", false);
        assertEquals("com.bbk.appstore", AdChannelUtil.getExistAppShop(app));
    }

    @Test
    public void checkStoreTakesOneOrSeveralKeys() {
        install("com.xiaomi.market", true);
        install("com.taptap", true);
        assertEquals("com.xiaomi.market", AdChannelUtil.checkStore(app, "xiaomi"));
        assertEquals("com.xiaomi.market", AdChannelUtil.checkStore(app, "huawei,xiaomi,taptap"));
        assertEquals("", AdChannelUtil.checkStore(app, "huawei"));
        assertEquals("", AdChannelUtil.checkStore(app, "appstore,huawei"));
        assertEquals("", AdChannelUtil.checkStore(app, ""));
    }

    @Test
    public void openShopPinsGivenStoreOrChannelStore() {
        install("com.oppo.market", true);
        install(YINGYONGBAO, true);
        AdChannelUtil.openShop(app, "com.oppo.market");
        assertEquals("com.oppo.market", marketPackage());
        AdChannelUtil.openShop(app, "");
        assertEquals(YINGYONGBAO, marketPackage());
    }

    @Test
    public void settingsHaveDefaultsAndAreSavedToDisk() throws Exception {
        assertFalse(SPFUtils.getAppVersion(app));
        assertEquals(-1, SPFUtils.getCheckVersionTIme(app));
        assertFalse(SPFUtils.getShowPermission(app));
        SPFUtils.setAppVersion(app, true);
        SPFUtils.setCheckVersionTime(app, 1765000000000L);
        SPFUtils.setShowPermission(app, true);
        assertTrue(SPFUtils.getAppVersion(app));
        assertEquals(1765000000000L, SPFUtils.getCheckVersionTIme(app));
        assertTrue(SPFUtils.getShowPermission(app));
        QueuedWork.waitToFinish();
        String saved = new String(Files.readAllBytes(
                new File(app.getDataDir(), "shared_prefs/user_property.xml").toPath()));
        assertTrue(saved.contains("name=\"app_version\" value=\"true\""));
        assertTrue(saved.contains("name=\"check_update_time\" value=\"1765000000000\""));
        assertTrue(saved.contains("name=\"show_permission\" value=\"true\""));
    }
}
