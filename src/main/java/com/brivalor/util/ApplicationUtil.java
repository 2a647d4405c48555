/*
 * Reads facts about the running app from its Context and PackageManager: package name, label,
 * locale, theme, icon, version, launcher activity. It also builds store links and saves
 * screenshots. getMarketAppUri and getMarketWebsiteUri both depend on getInstallerAppStore, which
 * picks the store from the installer's package name and falls back on the device maker. The name,
 * theme, icon and version lookups catch their exceptions, report them through Assert.fail and
 * return null or zero. takeScreenShot writes a PNG copy of a view's drawing cache to external
 * storage.
 */
package com.brivalor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Application utility methods.
 */
public abstract class ApplicationUtil {
    /**
     * Used as the log tag and passed to Assert.failUnhandledValue when a store type has no
     * matching branch.
     */
    private static final String TAG = ApplicationUtil.class.getSimpleName();


    /**
     * App store type constant
     */
    public enum AppStoreType {
        AMAZON,
        GOOGLE_PLAY
    }


    /**
     * @return The application's package name.
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }


    /**
     * @return The application's name.
     */
    public static String getName(Context context) {
        // Stays null if the ApplicationInfo is missing or the label lookup throws, so callers must
        // handle a null name.
        String appName = null;

        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null)
                appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            Assert.fail(e);
        }

        return appName;
    }


    /**
     * @return The application locale.
     */
    public static Locale getAppLocale(Context context) {
        // The locale comes from a string resource, and a null or empty value falls back to "EN".
        // For example, a resource value of "fr" gives new Locale("fr").
        String appLang = context.getResources().getString(R.string.utilLib_appLocale);
        if (StringUtil.isNullOrEmpty(appLang))
            appLang = "EN";

        return new Locale(appLang);
    }


    /**
     * @return The application theme resource id.
     */
    public static int getTheme(Context context) {
        // Zero is returned both when the lookup throws and when the application sets no theme, so
        // callers cannot tell the two apart.
        int theme = 0;

        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_META_DATA);

            // Reads the application-level theme, not the theme of any single activity.
            theme = packageInfo.applicationInfo.theme;
        } catch (Exception e) {
            Assert.fail(e);
        }

        return theme;
    }


    /**
     * @return The application icon.
     */
    public static Drawable getIcon(Context context) {
        Drawable appIcon = null;

        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null)
                appIcon = context.getPackageManager().getApplicationIcon(applicationInfo);
        } catch (Exception e) {
            Assert.fail(e);
        }

        return appIcon;
    }


    /**
     * @return The application's version.
     */
    public static String getVersion(Context context) {
        // Only NameNotFoundException is caught, and in that case the result stays null.
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Assert.fail(e);
        }

        return versionName;
    }


    /**
     * @return The application's version code.
     */
    public static int getVersionCode(Context context) {
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Assert.fail(e);
        }

        return versionCode;
    }


    /**
     * Find the ActivityInfo corresponding to the application launcher activity.
     */
    public static ActivityInfo getLauncherActivityInfo(Context context) {
        ActivityInfo activityInfo = null;
        String launcherPackage = context.getPackageName();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The query returns launcher activities from every installed package. The loop returns the
        // first one whose package matches this app.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            activityInfo = resolveInfo.activityInfo;
            if (activityInfo.packageName.equals(launcherPackage))
                return activityInfo;
        }

        // Reached only when no launcher activity belongs to this package. The failure is reported,
        // and null goes back to the caller.
        Assert.fail();
        return null;
    }


    /**
     * Returns an Uri which points to the app in the market.
     */
    public static Uri getMarketAppUri(Context context) {
        Uri uri;

        switch (getInstallerAppStore(context)) {
            case GOOGLE_PLAY:
                uri = Uri.parse("market://details?id=" + getPackageName(context));
                break;
            default:
                uri = getMarketWebsiteUri(context);
                break;
        }

        return uri;
    }


    /**
     * Returns an Uri which points to the app on the market website (or Amazon store website).
     */
    public static Uri getMarketWebsiteUri(Context context) {
        Uri uri;
        AppStoreType appStore = getInstallerAppStore(context);

        switch (appStore) {
            case GOOGLE_PLAY:
                uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName(context));
                break;

            case AMAZON:
                uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName(context));
                break;

            // getInstallerAppStore never returns null, and both enum values have their own case,
            // so this branch runs only if a new store type is added.
            default:
                uri = null;
                Assert.failUnhandledValue(TAG, appStore);
                break;
        }

        return uri;
    }


    /**
     * Returns the store type from which this app was installed.
     */
    public static AppStoreType getInstallerAppStore(Context context) {
        AppStoreType appStore = null;

        // May be null when no known installer is recorded for this package; that case falls
        // through to the device-maker check below.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installerPackageName != null) {
            // Matches by prefix, so an installer such as "com.android.vending" counts as
            // GOOGLE_PLAY. Any other name is logged and left for the fallback.
            if (installerPackageName.startsWith("com.android"))
                appStore = AppStoreType.GOOGLE_PLAY;
            else if (installerPackageName.startsWith("com.amazon"))
                appStore = AppStoreType.AMAZON;
            else
                Log.e(TAG, "Unknown app store: " + installerPackageName);
        }

        // Amazon-made devices give AMAZON; every other device defaults to GOOGLE_PLAY. This
        // guarantees a non-null result.
        if (appStore == null) {
            if ((Build.MANUFACTURER != null) && (Build.MANUFACTURER.equalsIgnoreCase("amazon")))
                appStore = AppStoreType.AMAZON;
            else {
                Log.e(TAG, "Unknown app store");
                appStore = AppStoreType.GOOGLE_PLAY;
            }
        }

        return appStore;
    }


    /**
     * Take a screen shot of a view and save it on the SD Card.
     */
    public static void takeScreenShot(View view, String dirName, String imgPngName) {
        if (view == null)
            return;

        try {
            // We set the flag, so we can get the view in Bitmap
            view.setDrawingCacheEnabled(true);

            // Will give you a bitmap of the current Screen Layout
            Bitmap screenShotBitmap = Bitmap.createBitmap(view.getDrawingCache());
            // The drawing cache is switched on only long enough to copy the current rendering into
            // a new bitmap.
            view.setDrawingCacheEnabled(false);

            String baseFilePath = Environment.getExternalStorageDirectory().toString();
            String baseFolderPath = baseFilePath + File.separator + dirName;

            // Create the folder if it doesn't exist yet
            File file = new File(baseFolderPath);
            // mkdir creates only the last folder level, so the external storage directory itself
            // must already exist.
            if (!file.exists())
                file.mkdir();

            // For example, dirName "shots" and imgPngName "home" give <external
            // storage>/shots/home.png.
            String imagePath = baseFolderPath + File.separator + imgPngName + ".png";

            // Save the image on the SD card
            FileOutputStream fout = new FileOutputStream(new File(imagePath));
            try {
                // PNG is lossless, so the quality argument of 90 does not change the output.
                screenShotBitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                fout.flush();
            } finally {
                // Closing in finally releases the file even if compress or flush throws. The outer
                // catch then reports the error through Assert.fail.
                fout.close();
            }

        } catch (Exception e) {
            Assert.fail(e);
        }
    }
}
