/*
 * Robolectric tests for the consent flow on the first screen. launch builds and resumes
 * MainActivity and drains the main looper, so a popup or the next activity is ready to inspect.
 * The consent flag in the permission_access preferences and SPFUtils' show-permission setting are
 * checked separately, because the paths set them differently: agreeing sets both, a listed channel
 * sets only the latter, and refusing sets neither. Robolectric resets the application between
 * tests, so each test starts from a fresh install.
 */
package com.meldevio.FindingGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priletec.analytics.DeviceUtil;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private PopupWindow popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // A popup that was created but then dismissed counts as none, so callers can assertNull
        // once it has closed.
        return popup != null && popup.isShowing() ? popup : null;
    }

    /**
     * Reads the flag straight from its preferences file, defaulting to false when it was never
     * written.
     */
    private boolean consentRecorded() {
        return app.getSharedPreferences("permission_access", Context.MODE_PRIVATE)
                .getBoolean("pop_permission_showed", false);
    }

    /**
     * The state once the game starts: no popup, UnityPlayerActivity as the next started activity,
     * MainActivity finishing, the show-permission setting true, and both SDKs holding the
     * application context and the expected crash-report app id.
     */
    private void assertGameStarted(MainActivity activity) {
        assertNull(popup());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(SPFUtils.getShowPermission(app));
        assertEquals(app, DeviceUtil.getContext());
        assertEquals(app, CrashReport.getContext().getApplicationContext());
        assertEquals("86528f477e", CrashReport.getAppID());
    }

    @Test
    public void firstLaunchShowsConsentPopupWithColouredLinks() {
        launch();
        PopupWindow popup = popup();
        TextView content = popup.getContentView().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        for (String link : new String[]{"《隐私政策》", "《服务协议》"}) {
            int start = text.toString().indexOf(link);
            ClickableSpan[] clicks = text.getSpans(start, start + link.length(), ClickableSpan.class);
            ForegroundColorSpan[] colours = text.getSpans(start, start + link.length(), ForegroundColorSpan.class);
            assertEquals(1, clicks.length);
            assertEquals(start, text.getSpanStart(clicks[0]));
            assertEquals(start + link.length(), text.getSpanEnd(colours[0]));
        }
        assertTrue(popup.getContentView().findViewById(R.id.iv_agree).hasOnClickListeners());
        assertEquals("不同意并退出",
                ((TextView) popup.getContentView().findViewById(R.id.tv_permission_deny)).getText().toString());
    }

    @Test
    public void agreeRecordsConsentStartsSdksAndGame() {
        MainActivity activity = launch();
        popup().getContentView().findViewById(R.id.iv_agree).performClick();
        assertTrue(consentRecorded());
        assertGameStarted(activity);
        // A second launch after consent must skip the popup and start the game at once.
        assertGameStarted(launch());
    }

    @Test
    public void denyFinishesRecordsNothingAndPopupComesBack() {
        MainActivity activity = launch();
        popup().getContentView().findViewById(R.id.tv_permission_deny).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(consentRecorded());
        assertFalse(SPFUtils.getShowPermission(app));
        assertNull(shadowOf(app).getNextStartedActivity());
        launch();
        assertTrue(popup().isShowing());
    }

    @Test
    public void upgradedInstallSkipsPopupAndRecordsConsent() throws Exception {
        assertTrue(new File(app.getFilesDir(), "AdjustAttribution").createNewFile());
        assertGameStarted(launch());
        assertTrue(consentRecorded());
    }

    @Test
    public void listedChannelBuildsSkipPopup() {
        for (String channel : new String[]{"douyin", "fenbao9", "eli3"}) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("CHANNEL_NAME", channel);
            assertGameStarted(launch());
            assertFalse(consentRecorded());
        }
    }

    @Test
    public void eachLinkOpensItsPageAndWithoutBrowserPopupStays() {
        launch();
        TextView content = popup().getContentView().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        String[] pages = {"privacy-policy.html", "service-policy.html"};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(content);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().endsWith(pages[i]));
        }
        shadowOf(app).checkActivities(true);
        links[0].onClick(content);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(popup().isShowing());
    }
}
