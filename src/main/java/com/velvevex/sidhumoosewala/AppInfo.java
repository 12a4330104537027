/*
 * Static lookups of the app's display name; getName prefers a string resource the caller supplies
 * and otherwise falls back to the manifest label.
 */
package com.velvevex.sidhumoosewala;

import android.content.Context;

/**
 * The app's name, as the manifest's application label gives it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from nameResId; with 0 or -1 (the screens' unset value) the label as the
     * package manager shows it.
     */
    public static String getName(Context context, int nameResId) {
        // Both 0 and -1 count as unset, because getString would throw for either id.
        if (nameResId != 0 && nameResId != -1) {
            return context.getString(nameResId);
        }

        // loadLabel also works when the label is a literal string rather than a resource.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
