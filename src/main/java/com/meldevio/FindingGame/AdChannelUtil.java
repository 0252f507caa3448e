/*
 * Opens this app's listing in an on-device app store and decides which store to prefer. A channel
 * name from the manifest meta-data is lowercased and mapped through shopList to a store package.
 * checkAppInstalled then decides whether the view intent is pinned to that package or left open
 * for the system to resolve. The launch methods swallow exceptions, so a failed launch shows
 * nothing.
 */
package com.meldevio.FindingGame;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class AdChannelUtil {

    //应用商店包名
    public static LinkedHashMap<String, String> shopList = null;

    static {
        // Keys are lowercase channel names and values are store package names. Insertion order is
        // the priority order that getExistAppShop scans.
        shopList = new LinkedHashMap<>();
        shopList.put("huawei", "com.huawei.appmarket");
        shopList.put("oppo", "com.oppo.market");
        shopList.put("vivo", "com.bbk.appstore");
        shopList.put("xiaomi", "com.xiaomi.market");
        shopList.put("yingyongbao", "com.tencent.android.qqdownloader");
        shopList.put("taptap", "com.taptap");
        shopList.put("meizu", "com.meizu.mstore");
    }

    /**
     * Opens the market details page for this app. The intent is pinned to the channel's store only
     * when that store is installed and enabled; otherwise no package is set and the system picks
     * any handler of the market scheme. NEW_TASK lets a non-activity context start it, and a
     * missing handler's exception is silenced by the catch.
     */
    public static void checkPlatformMarket(Context context) {
        try {
            String shop = getPlatformChannelPkgName(context);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            if (checkAppInstalled(context, shop)) {
                intent.setPackage(shop);
            }
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    /**
     * 去写评试试
     * 优先打开渠道对应的应用商店；否则打开已安装的其它商店；都没有则不指定商店
     */
    public static void checkStoreReview(Context context) {
        try {
            String shop = getPlatformChannelPkgName(context);
            // The channel's store wins only if it is installed; an empty result triggers the
            // fallback scan.
            String storePackageName = checkAppInstalled(context, shop) ? shop : "";
            if (TextUtils.isEmpty(storePackageName)) {
                storePackageName = getExistAppShop(context);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            // Checked again because the fallback can also return an empty string, in which case
            // the intent stays unpinned.
            if (checkAppInstalled(context, storePackageName)) {
                intent.setPackage(storePackageName);
            }
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
        }
    }

    /**
     * Returns the package of the first installed, enabled store in shopList order, or an empty
     * string if there is none.
     */
    public static String getExistAppShop(Context context) {
        String shop = "";
        Set shopSets = shopList.keySet();
        Iterator iterator = shopSets.iterator();
        while (iterator.hasNext()) {
            String shopItem = shopList.get(iterator.next().toString());
            if (checkAppInstalled(context, shopItem)) {
                return shopItem;
            }
        }
        return shop;
    }

    /**
     * 获取当前渠道对应的应用商店包名
     */
    private static String getPlatformChannelPkgName(Context context) {
        String channelName = getAppChannelNAME(context);
        channelName = channelName.toLowerCase();
        if (shopList.containsKey(channelName)) {
            return shopList.get(channelName);
        }
        return "";
    }

    private static String getPckNameForShop(String shop){
        if (shopList.containsKey(shop)){
            return shopList.get(shop);
        }
        return "";
    }

    /**
     * Takes comma-separated channel keys and returns the package of the first installed one. For
     * example, "a,b" returns b's package when only b is present. Entries are used as written, with
     * no trimming, and unknown keys map to an empty string that checkAppInstalled rejects.
     */
    public static String checkStore(Context context,String shops){
        if (TextUtils.isEmpty(shops)){
            return "";
        }
        if (shops.contains(",")){
            String[] shopList = shops.split(",");
            for (String shop:
                    shopList) {
                String pck = getPckNameForShop(shop);
                if (checkAppInstalled(context,pck)){
                    return pck;
                }
            }
        }else {
            String pck = getPckNameForShop(shops);
            if (checkAppInstalled(context,pck)){
                return pck;
            }
        }
        return "";
    }

    //预置链接打开指定商店
    public static void openShop(Context context,String shop) {
        try {
            // Here shop is a package name, since it goes straight to setPackage; an empty value
            // falls back to the channel's store.
            if (TextUtils.isEmpty(shop)){
                shop = getPlatformChannelPkgName(context);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            if (checkAppInstalled(context, shop)) {
                intent.setPackage(shop);
            }
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    /**
     * An empty name returns false at once. A package that cannot be looked up lands in the catch,
     * and an installed but disabled one returns false through info.enabled.
     */
    private static boolean checkAppInstalled(Context context, String pkgName) {
        if (pkgName.isEmpty()) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
            return info.enabled;
        } catch (Exception ignore) {
        }
        return false;
    }


    //渠道获取，渠道名称（xiaomi，yyb等）
    public static String getAppChannelNAME(Context context) {
        String channelName = "";
        if (context == null) {
            return channelName;
        }
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            if (pm != null) {
                // GET_META_DATA is needed, or metaData stays null. Bundle.getString gives null
                // when CHANNEL_NAME is absent, so callers may receive null as well as the empty
                // string.
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    channelName = appInfo.metaData.getString("CHANNEL_NAME");
                }
            }
        } catch (Exception e) {
            channelName = "";
        }
        return channelName;
    }
}
