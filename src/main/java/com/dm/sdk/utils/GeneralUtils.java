/*
 * Static helpers that check connectivity, launch system screens and read package data. One helper
 * appends a path to an ApplicationInfo's shared-library list and another locates the installed
 * WebView provider's APK. Several helpers take their Context from Core.context() instead of a
 * parameter, so Core must be set up before they are called.
 */
package com.dm.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.dm.sdk.R;
import com.dm.sdk.core.Core;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class GeneralUtils {

    /**
     * Throwing here means even a reflective instantiation fails.
     */
    private GeneralUtils() {
        throw new AssertionError("Not allowed constructor call");
    }

    /**
     * Returns false both when there is no active network and when one exists but is not yet
     * connected.
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public static boolean isOnline(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void openSettings() {
        // Core.context() is not an Activity, and starting an activity from a non-Activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        Core.context().startActivity(new Intent(Settings.ACTION_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openMailClient(@NonNull Activity activity, @NonNull String emailAddress) {
        // ACTION_SENDTO with a mailto URI limits matches to mail apps; the subject and body are
        // the fixed strings below.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", emailAddress, null));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Body");
        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string
                .dialog_send_email)));
    }

    public static Intent getLauncherActivity() {
        Context context = Core.context();
        PackageManager pm = context.getPackageManager();
        final Intent mainIntent = new Intent(android.content.Intent.ACTION_MAIN, null);
        mainIntent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        // Lists every activity on the device that declares MAIN/LAUNCHER and returns an explicit
        // intent to the first one in this app's package. If none matches, an AssertionError is
        // thrown instead of returning null.
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        if (apps != null) {
            for (ResolveInfo resolveInfo : apps) {
                if (resolveInfo.activityInfo.packageName.equals(context.getPackageName())) {
                    final ComponentName origName = new ComponentName(resolveInfo.activityInfo
                            .packageName, resolveInfo.activityInfo.name);
                    return new Intent().setComponent(origName);
                }
            }
        }
        throw new AssertionError("There is no launcher activity");
    }

    public static void addSharedLibrary(@NonNull ApplicationInfo app, @NonNull String libraryPath) {

        try {
            // Grows the array by one and keeps the existing order: with two entries, the new array
            // has length 3 and libraryPath lands at index 2. A null array counts as empty. The
            // ApplicationInfo is changed in place, and exceptions are logged, not rethrown.
            int count = app.sharedLibraryFiles != null ? app.sharedLibraryFiles.length : 0;
            String[] sharedLibraryFiles = new String[count + 1];

            if (app.sharedLibraryFiles != null) {
                System.arraycopy(app.sharedLibraryFiles, 0, sharedLibraryFiles, 0, count);
            }
            sharedLibraryFiles[sharedLibraryFiles.length - 1] = libraryPath;
            app.sharedLibraryFiles = sharedLibraryFiles;

        } catch (Exception e) {
            Log.e("Dinect", e.getMessage(), e);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static @NonNull
    String getWebViewProviderApkPath(@NonNull Context context) {
        // Reads the provider package name from global settings and returns its APK path; if that
        // package is not found, the failure is logged and a fixed system path is returned.
        String webViewProviderPackageName = Settings.Global.getString(context.getContentResolver(), "webview_provider");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(webViewProviderPackageName, PackageManager.GET_META_DATA);
            return info.applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Dinect/GU", "Failed find webview_provider package name", e);
        }
        return "/system/app/WebViewGoogle/WebViewGoogle.apk";
    }

}
