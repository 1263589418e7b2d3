package it.box.android.mp3player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Handles system widget updates by applying the views and button intents from
 * PlayerWidgetBroadcast.updateWidgetId. All playback is handled by that receiver.
 */
public class PlayerWidgetProvider extends AppWidgetProvider {

    public static final String APP = "BOX-WIDGET";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        Log.d(APP, "onUpdate");
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_41);

            PlayerWidgetBroadcast.updateWidgetId(context, appWidgetManager, views, appWidgetId);

            Log.d(APP, "updated " + i);

        }
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(APP, "onEnabled");
        // Schedule a broadcast to this provider 5 seconds from now
        Intent update = new Intent(context, PlayerWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, PlayerWidgetBroadcast.getIds(context));
        PendingIntent anIntent = PendingIntent.getBroadcast(context, 0, update, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This is a single, non-repeating alarm. RTC_WAKEUP can wake the device, and the intent
        // explicitly targets this provider as an update of its widgets.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, anIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(APP, "onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(APP, "onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(APP, "onReceive");
        super.onReceive(context, intent);
    }

}
