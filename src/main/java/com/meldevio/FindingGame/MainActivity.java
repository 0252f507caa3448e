/*
 * Launcher screen that puts the first run behind a consent popup, then hands off to
 * UnityPlayerActivity. The popup is skipped when the "permission_access" flag is set, when the
 * channel is exempt, or when a marker file in the files directory exists. Otherwise
 * PopPermission's grant callback records the flag and continues, and deny closes the activity.
 * Every path into the game runs through startUnityScene, which initialises the SDKs first.
 */
package com.meldevio.FindingGame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.priletec.analytics.DeviceUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class MainActivity extends Activity {


    private static final String KEY_FOR_POP_PERMISSION_SHOWED = "pop_permission_showed";
    private PopPermission popPermission;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The popup path needs both checks to be false. An exempt channel goes straight into the
        // game without recording the flag.
        if (!checkPopShow() && !checkNotShowPermissionPop()) {
            if (checkIsOldVersion()) {
                recordPopShowState();
                startUnityScene();
                return;
            }
            getPopPermission().setPopPermissionActionListener(new PopPermission.IPopPermissionActionListener() {
                @Override
                public void onPermissionGrant() {
                    recordPopShowState();
                    startUnityScene();
                }

                @Override
                public void onPermissionDeny() {
                    finish();
                }
            });
            View flMain = findViewById(R.id.fl_main);
            // Posted so that showAtLocation runs after fl_main is attached and has a window token;
            // calling it directly in onCreate can fail.
            flMain.post(() -> getPopPermission().show(flMain));
        } else {

            startUnityScene();
        }
    }

    private void initSdk(){
        SPFUtils.setShowPermission(MainActivity.this,true);
        DeviceUtil.init(MainActivity.this);
        CrashReport.initCrashReport(MainActivity.this, "86528f477e", false);
    }

    private void requestPermission(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, 999);



    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * initSdk runs before the hand-off, so the SDKs start only after consent or a skip. finish
     * removes this screen from the back stack.
     */
    private void startUnityScene() {
        initSdk();
        getPopPermission().dismiss();
        Intent intent = new Intent(MainActivity.this,UnityPlayerActivity.class);
        startActivity(intent);
        finish();
    }

    private PopPermission getPopPermission() {
        if (popPermission == null) {
            popPermission = new PopPermission(MainActivity.this);
        }
        return popPermission;
    }

    private boolean checkPopShow() {
        return getApplicationContext()
                .getSharedPreferences("permission_access", MODE_PRIVATE)
                .getBoolean(KEY_FOR_POP_PERMISSION_SHOWED, false);
    }

    private void recordPopShowState() {
        getApplicationContext()
                .getSharedPreferences("permission_access", MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_FOR_POP_PERMISSION_SHOWED, true)
                .apply();
    }

    private boolean checkIsOldVersion() {
        String path = getFilesDir().getAbsolutePath()
                + File.separator
                + "AdjustAttribution";
        File file = new File(path);
        return file.exists();
    }

    /**
     * Exempt channels are matched exactly and case-sensitively, unlike the lowercased lookup in
     * AdChannelUtil.
     */
    private boolean checkNotShowPermissionPop() {
        final String channelName = AdChannelUtil.getAppChannelNAME(MainActivity.this);
        return channelName.equals("douyin") ||
               channelName.equals("fenbao9") ||
                channelName.equals("eli3");

    }

    @Override
    protected void onDestroy() {
        // Dismissed before super so the popup window does not outlive the activity.
        getPopPermission().dismiss();
        super.onDestroy();
    }
}
