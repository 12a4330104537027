/*
 * Answers from static state whether the download cache can fetch now. init stores the application
 * context, isConnected asks ConnectivityManager about the active network, and isStorageAvailable
 * checks for, or makes, the audio_cache folder under the app's files dir. canDownloadNow needs
 * both checks to pass.
 */
package com.velvevex.sidhumoosewala;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Static checks for the download cache. They need the application context, given once by init;
 * before that there is no network and no storage.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    /** Keeps the application context of ctx. */
    public static void init(Context ctx) {
        // The application context is kept rather than ctx itself, so the static field does not
        // hold an Activity beyond its life.
        context = ctx.getApplicationContext();
    }

    /** True when the active network is connected. */
    public static boolean isConnected() {
        if(context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the cache folder exists or can be made. */
    public static boolean isStorageAvailable() {
        File dir = getCacheDirectory();
        // mkdirs only runs when the folder is missing; it also makes missing parents, and a
        // failure leaves the result false.
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /** A download needs both the network and the cache folder. */
    public static boolean canDownloadNow() {
        return isConnected() && isStorageAvailable();
    }

    /** The cache folder, "audio_cache" in the app's files; null before init. */
    static File getCacheDirectory() {
        return (context == null) ? null : new File(context.getFilesDir(), "audio_cache");
    }
}
