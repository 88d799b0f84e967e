/*
 * Sets one click PendingIntent on each launcher cell of a widget's RemoteViews. Each cell's view
 * id is looked up by name from SettingsFragmentLauncher.view_tag_launcher, and its intent is the
 * launch intent of the package stored for it, falling back to the clock's click intent.
 */
package com.selrato.myowncalendar.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.preference.SettingsFragmentLauncher;

/**
 * The launcher cells of the widget: cols x rows areas over the clock, named like the cells of the
 * launcher page (launcher1, launcher2, ... in reading order). A cell starts the app whose package
 * the launcher page stored for it; a cell left to this app (or to an app that is gone) takes the
 * clock's own click.
 */
public class AppLauncher {
    private static final String TAG = "AppLauncher";
    private final Context context;
    private final int cellCount;

    public AppLauncher(Context context, int cols, int rows) {
        this.context = context;
        this.cellCount = cols * rows;
    }

    /**
     * @param packages    the package of each cell, in cell order
     * @param widgetId    request code of the PendingIntents, as for the widget's own click
     * @param clickIntent what a tap on the clock does
     */
    public void setToRemoteView(RemoteViews remoteViews, String[] packages, int widgetId, Intent clickIntent) {
        // The loop stops at the smaller of cellCount and packages.length, so extra cells keep
        // whatever click they already had. view_tag_launcher must have at least that many names.
        for (int i = 0; i < cellCount && i < packages.length; i++) {
            // getIdentifier returns 0 when no view id has that name.
            int cellId = context.getResources().getIdentifier(
                    SettingsFragmentLauncher.view_tag_launcher[i], "id", context.getPackageName());
            Intent intent = null;
            // A null entry or this app's own package gives the clock's click.
            if (packages[i] != null && !packages[i].equals(context.getPackageName())) {
                intent = context.getPackageManager().getLaunchIntentForPackage(packages[i]);
                if (intent == null) {
                    LogUtil.w(TAG, "no app to launch for " + packages[i]);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
            if (intent == null) {
                intent = clickIntent;
            }
            remoteViews.setOnClickPendingIntent(cellId,
                    PendingIntent.getActivity(context, widgetId, intent, 0));
        }
    }
}
