/*
 * Runs a music player app widget. Button taps arrive in onReceive, which makes sure
 * BoxMP3PlayerService is running and its MediaPlayer has been captured, then hands the action to
 * runAction. runAction uses getNext, prepare, play and pause to act on a static song list.
 * updateWidget then redraws every placed widget through updateWidgetId, which re-registers the
 * button intents and applies the colours. State is kept in static fields so it outlives each
 * short-lived receiver instance, and the shuffle flag and the last song index are saved in a props
 * file.
 */
package it.box.android.mp3player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import it.box.android.util.FileUtil;
import it.box.android.util.PropsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@SuppressLint("InlinedApi")
public class PlayerWidgetBroadcast extends BroadcastReceiver {

    /**
     * Actions carried by the intents that updateWidgetId attaches to the widget buttons and by
     * intents sent from the app; onReceive handles STOP_FROM_APP itself and passes every other
     * action through startService.
     */
    public static final String ACTION_NEXT = "NEXT";
    public static final String ACTION_PREV = "PREV";
    public static final String ACTION_PLAY = "PLAY";
    public static final String ACTION_SHUFFLE = "SHUFFLE";
    /**
     * Set on the intent that opens the BoxMP3Player activity when the widget text is tapped.
     */
    public static final String ACTION_PLAY_APP = "PLAY_APP";
    public static final String ACTION_UPDATE_FROM_APP = "UPDATE_FROM_APP";
    public static final String ACTION_STOP_FROM_APP = "STOP_FROM_APP";
    public static final String ACTION_SERVICE_STARTED = "SERVICE_STARTED";
    /**
     * Set on the intent that startService uses to launch BoxMP3PlayerService.
     */
    public static final String ACTION_SERVICE_START_FROM_WIDGET = "SERVICE_START_FROM_WIDGET";

    public static final String APP = "BOX-WIDGET-BC";

    /**
     * Static, because each broadcast may be handled by a new receiver object; the polling thread
     * in startService fills this field.
     */
    private static BoxMP3PlayerService boxService = null;
    /**
     * Taken from the service once it is found; the completion listener is attached at that moment.
     */
    private static MediaPlayer mp = null;

    /**
     * Set to true only after polling has found the service; startService also checks that
     * getInstance is still non-null before it skips the start.
     */
    private static boolean bStarted = false;
    /**
     * Absolute paths of the playable songs; indiceSong indexes this array, and -1 means no current
     * song, which makes getNext restore the saved lastPos.
     */
    private static String[] listaSongs = null;
    /**
     * Paths not yet drawn in shuffle mode; each draw removes one, and the pool is refilled from
     * listaSongs once it is empty.
     */
    private static List<String> listaSongsShuffle = null;
    private static int indiceSong = -1;
    /**
     * Mirrors whether the player should be playing; it chooses the play or pause icon and whether
     * next and previous resume playback.
     */
    private static boolean bPlay = false;
    /**
     * Created on the first broadcast and bound to that receiver and its context; play and pause
     * register and unregister it.
     */
    private static MioPhoneStateListener mioPhoneStateListener = null;

    /**
     * alert posts its toasts through this handler so they can be requested from the polling
     * thread.
     */
    private static Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();

        Log.d(APP, "act:" + act);

        // Ignores every broadcast while no widget of this provider is placed.
        if (getIds(context) == null || getIds(context).length == 0) {
            Log.d(APP, "onReceive esco x widget assenti!");
            return;
        }
        if (mioPhoneStateListener == null) {
            mioPhoneStateListener = new MioPhoneStateListener(this, context);
        }
        // A stop from the app clears the play flag and goes straight to runAction as an app
        // update, without the service start path.
        if (act.equals(ACTION_STOP_FROM_APP)) {
            bPlay = false;
            runAction(context, ACTION_UPDATE_FROM_APP);
        } else {
            startService(context, act);
        }
    }

    @SuppressLint("InlinedApi")
    public static void updateWidget(Context context, String pMsgForText, int pSrcPlay) {
        int[] ids = getIds(context);
        if (ids != null) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            for (int id : ids) {
                // Build the widget update
                RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_41);
                if (pMsgForText != null) {
                    updateViews.setTextViewText(R.id.w_testo, pMsgForText);
                }
                if (pSrcPlay > 0) {
                    updateViews.setInt(R.id.w_play, "setBackgroundResource", pSrcPlay);
                }
                PlayerWidgetBroadcast.updateWidgetId(context, appWidgetManager, updateViews, id);
                Log.d(APP, "updateWidget aggiornato id:" + id);
            }
        }
    }
    
    /**
     * Chooses black or white for a six-digit RRGGBB hex string: black only when all three channels
     * exceed 128. For example "C0C0C0" gives 192,192,192 and so black, while "FF8000" has green
     * exactly 128 and gives white. Null or any other length gives white.
     */
    private static int getTextColor(String pColor) {
		int ret = Color.WHITE;
		if (pColor != null && pColor.length() == 6) {
			int r = Integer.parseInt(pColor.substring(0, 2), 16);
			int g = Integer.parseInt(pColor.substring(2, 4), 16);
			int b = Integer.parseInt(pColor.substring(4), 16);
			if (r > 128 && g > 128 && b > 128) {
				ret = Color.BLACK;
			}
		}
    	return ret;
    }

    /**
     * Returns the ids of all placed widgets of PlayerWidgetProvider; onReceive uses it to test
     * whether any widget exists.
     */
    public static int[] getIds(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName cName = new ComponentName(context, PlayerWidgetProvider.class);
        return appWidgetManager.getAppWidgetIds(cName);
    }

    /**
     * When the service is already known, the action runs at once. Otherwise the service is started
     * and a background thread polls for its instance, running the action after onReceive has
     * returned.
     */
    private synchronized void startService(Context context, String action) {
        Log.d(APP, "startService bStarted?" + bStarted);
        if (bStarted && BoxMP3PlayerService.getInstance() != null) {
            runAction(context, action);
        } else {
            Intent i = new Intent(context, BoxMP3PlayerService.class);
            i.setAction(ACTION_SERVICE_START_FROM_WIDGET);
            Log.d(APP, "startService");
            context.startService(i);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Declared outside the loop so the log can report how many polls were needed.
                    int x;
                    // Up to 100 polls with a 20 ms sleep each, roughly two seconds in all.
                    for (x = 0; x < 100; x++) {
                        if (BoxMP3PlayerService.getInstance() != null) {
                            boxService = BoxMP3PlayerService.getInstance();
                            break;
                        } else {
                            try {
                                Thread.sleep(20);
                                Thread.yield();
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }
                    // No instance was found in time, so the user is told through a toast and the
                    // action is dropped.
                    if (boxService == null) {
                        String msg = "Unable to start BoxMP3PlayerService!";
                        Log.e(APP, msg);
                        alert(context, msg);
                    } else {
                        mp = boxService.getMediaPlayer();
                        // The completion listener receives this receiver and its context so it can
                        // drive the next song.
                        mp.setOnCompletionListener(MyCompletitionListener.getInstance(PlayerWidgetBroadcast.this, context));
                        bStarted = true;
                        Log.d(APP, "start ok! " + x);
                        runAction(context, action);
                    }
                }
            });
            t.start();
        }
    }

    protected synchronized void runAction(Context context, String action) {
        Log.d(APP, "runAction " + action);
        // An app update reloads the list and resets the index, so getNext restores lastPos when it
        // is in range. For example lastPos 3 in a list of 5 gives index 3; lastPos 7 is out of
        // range and, with shuffle off, the index moves from -1 to 0. The icon then follows the
        // player's actual state.
        if (action.equals(ACTION_UPDATE_FROM_APP)) {
            leggiSongs(context);
            indiceSong = -1;
            String s = getNext(context, false);
            int srcPlay = R.drawable.w_play;
            if (mp != null) {
                try {
                    if (mp.isPlaying()) {
                        bPlay = true;
                        srcPlay = R.drawable.w_pause;
                    } else {
                        bPlay = false;
                        boxService.stop();
                    }
                } catch (Exception e) {
                    // A player in a state without isPlaying, after a reset or an error, is not
                    // playing.
                    bPlay = false;
                    boxService.stop();
                }
            } else {
                Log.d(APP, "mp = null");
            }
            updateWidget(context, FileUtil.getFileName(s), srcPlay);
        } else {
            boxService.setModFromWidget(true);
            // Short-circuit: leggiSongs runs only when no list is loaded, and it resets indiceSong
            // to -1.
            if (listaSongs != null || leggiSongs(context)) {
                // Shuffle only flips the saved flag; unless no song is current, the track stays
                // the same and updateWidgetId redraws the shuffle icon from the flag.
                if (action.equals(ACTION_SHUFFLE)) {
                    if (PropsUtil.getPropBoolean(getPathProps(), context.getString(R.string.p_shuffle))) {
                        PropsUtil.setProp(getPathProps(), context.getString(R.string.p_shuffle), false);
                    } else {
                        PropsUtil.setProp(getPathProps(), context.getString(R.string.p_shuffle), true);
                    }
                }


                String song;
                // Next, or any action while no song is current (a first play included), loads the
                // next song. If prepare fails, one more song is tried, and a second failure
                // returns without redrawing the widget.
                if (action.equals(ACTION_NEXT) || indiceSong == -1) {
                    song = getNext(context, false);
                    if (song != null) {
                        if (!prepare(context, song, indiceSong)) {
                            song = getNext(context, false);
                            if (!prepare(context, song, indiceSong)) {
                                return;
                            }
                        }
                    }
                } else if (action.equals(ACTION_PREV)) {
                    // After the first 10 seconds "previous" restarts the current song
                    if (bPlay && mp.getCurrentPosition() > 10000) {
                        mp.seekTo(0);
                        return;
                    }
                    song = getNext(context, true);
                    if (song != null) {
                        if (!prepare(context, song, indiceSong)) {
                            song = getNext(context, true);
                            if (!prepare(context, song, indiceSong)) {
                                return;
                            }
                        }
                    }
                }
                // prepare leaves the new song prepared but not started, so it is started only if
                // playback was already running.
                if ((action.equals(ACTION_NEXT) || action.equals(ACTION_PREV)) && bPlay) {
                    play(context);
                }
                // Play toggles between play and pause based on bPlay.
                if (action.equals(ACTION_PLAY)) {
                    if (bPlay) {
                        pause(context);
                    } else {
                        play(context);
                    }
                }

                int srcPlay;
                if (bPlay) {
                    srcPlay = R.drawable.w_pause;
                } else {
                    srcPlay = R.drawable.w_play;
                }

                // Shows the file name of the current song with the icon that matches bPlay.
                updateWidget(context, FileUtil.getFileName(listaSongs[indiceSong]), srcPlay);
            }
        }
    }

    /**
     * Follows the MediaPlayer order reset, setDataSource, prepare, then saves pPos as lastPos.
     * Returns false after showing a toast when the file is missing or any step throws.
     */
    private boolean prepare(Context context, String pSong, int pPos) {
        boolean ok = false;
        File f = new File(pSong);
        if (!f.exists()) {
            String msg = "Error file " + pSong + " doesn't exist!";
            Log.e(APP, msg);
            alert(context, msg);
        } else {
            try {
                mp.reset();
                mp.setDataSource(pSong);
                mp.prepare();
                PropsUtil.setProp(getPathProps(), "lastPos", pPos);
                ok = true;
            } catch (IOException e) {
                String msg = "Error play song";
                Log.e(APP, msg);
                alert(context, msg);
            } catch (Exception e) {
                String msg = "Error song " + pSong + " exc:" + e.toString();
                Log.e(APP, msg);
                alert(context, msg);
            }
        }
        return ok;
    }

    /**
     * The call listener is registered before playback starts, so a ringing call can pause it; the
     * service is then given the file name.
     */
    private void play(Context context) {
        Log.d(APP, "Play " + listaSongs[indiceSong]);
        setIncomingCallListener(context, true);
        mp.start();
        boxService.play(FileUtil.getFileName(listaSongs[indiceSong]));
        bPlay = true;
    }

    /**
     * Pausing also unregisters the call listener and tells the service to stop.
     */
    private void pause(Context context) {
        Log.d(APP, "Pause " + listaSongs[indiceSong]);
        mp.pause();
        setIncomingCallListener(context, false);
        boxService.stop();
        bPlay = false;
    }

    /**
     * Returns the path of the next or previous song and moves indiceSong to it. A null list gives
     * a toast and null. With index -1, a saved lastPos that is in range is returned unchanged. In
     * shuffle mode a random draw is made whatever pPrevious says.
     */
    private String getNext(Context context, boolean pPrevious) {
        String s;
        if (listaSongs == null) {
            Log.e(APP, "getNext listaSongs nulla");
            alert(context, "Lista Songs empty!");
            return null;
        }

        if (indiceSong == -1) {
            int lastPos = PropsUtil.getPropInt(getPathProps(), "lastPos");
            if (lastPos >= 0 && lastPos < listaSongs.length) {
                indiceSong = lastPos;
                Log.d(APP, "Last song " + indiceSong + " " + listaSongs[indiceSong]);
                return listaSongs[indiceSong];
            }
        }

        if (PropsUtil.getPropBoolean(getPathProps(), context.getString(R.string.p_shuffle))) {
            // Arrays.asList is a fixed-size view, so the pool below is a separate ArrayList whose
            // removals leave listaSongs untouched.
            List<String> aLista = Arrays.asList(listaSongs);

            if (listaSongsShuffle != null && listaSongsShuffle.size() == 1) {
                s = listaSongsShuffle.get(0);

                listaSongsShuffle.remove(0);

                // indexOf returns the first matching path, so duplicate paths map to their first
                // position.
                indiceSong = aLista.indexOf(s);
            } else {
                // A null or empty pool is refilled with every song, which starts a new round in
                // which each song is drawn once.
                if (listaSongsShuffle == null || listaSongsShuffle.size() == 0) {
                    listaSongsShuffle = new ArrayList<String>(aLista);
                }

                Random r = new Random();
                int next = r.nextInt(listaSongsShuffle.size());

                s = listaSongsShuffle.get(next);

                Log.d(APP, "next random " + next + " " + s + " di " + listaSongsShuffle.size());
                listaSongsShuffle.remove(next);

                indiceSong = aLista.indexOf(s);
            }
        } else {
            // In sequential mode, previous stops at 0 while next wraps around. With 5 songs, next
            // from 4 gives 0 and previous from 0 stays at 0.
            if (pPrevious) {
                indiceSong--;
                if (indiceSong < 0) {
                    indiceSong = 0;
                }
            } else {
                indiceSong++;
                if (indiceSong >= listaSongs.length) {
                    indiceSong = 0;
                }
            }
            PropsUtil.setProp(getPathProps(), "lastPos", indiceSong);
            s = listaSongs[indiceSong];
        }

        return s;
    }

    /**
     * Resets the index and the shuffle pool, then loads the list from the lastlist.obj cache if it
     * exists. Otherwise it queries MediaStore for music paths sorted by display name. Returns
     * false after a toast when the query throws, the cursor is null, or no mp3 is found.
     */
    private boolean leggiSongs(Context context) {
        indiceSong = -1;
        // The shuffle pool holds paths of the list read before; it is drawn again from this one.
        listaSongsShuffle = null;

        listaSongs = BoxMP3PlayerTools.leggiLastList(getPathApp() + "lastlist.obj");
        if (listaSongs != null) {
            return true;
        }


        Cursor c = null;

        try {
            Uri uriMediaExt = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = context.getContentResolver();
            String selectString =
                    MediaStore.Audio.Media.IS_MUSIC + " <> 0";
            c = cr.query(uriMediaExt, new String[]{MediaStore.Audio.Media.DATA}, selectString, null, MediaStore.Audio.Media.DISPLAY_NAME);
        } catch (Exception e) {
            String msg = "Error loading songs";
            alert(context, msg);
            return false;
        }

        if (c != null) {
            List<String> lista = new ArrayList<String>();
            // Counts only the files accepted into the list, so skipped rows do not use up the
            // limit.
            int num = 0;
            // At most 100 existing mp3 files are collected
            while (c.moveToNext()) {
                String s = c.getString(0);
                if (FileUtil.isMP3(s)) {
                    if (new File(s).exists()) {
                        lista.add(s);
                        num++;
                    }
                }
                if (num >= 100) {
                    break;
                }
            }

            // Reached both after the last row and after the break at 100 files.
            c.close();

            if (lista.size() <= 0) {
                String msg = "No mp3 found!";
                alert(context, msg);
                return false;
            }

            listaSongs = new String[lista.size()];
            lista.toArray(listaSongs);

            // Writing the cache means later loads read the file instead of querying MediaStore.
            BoxMP3PlayerTools.scriviLastList(getPathApp() + "lastlist.obj", listaSongs);

            return true;

        } else {
            String msg = "Error loading songs 2";
            alert(context, msg);
            return false;
        }
    }

    private void setIncomingCallListener(Context context, boolean pActivate) {
        Log.d(APP, "setIncomingCallListener " + pActivate);
        // Get the telephony manager
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Notify the phone listener whether or not to listen
        if (pActivate) {
            // LISTEN_CALL_STATE starts callbacks to onCallStateChanged, and LISTEN_NONE below
            // stops them.
            tm.listen(mioPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            tm.listen(mioPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Pauses playback through the receiver it was created with when an incoming call starts
     * ringing; other call states are only passed to the superclass.
     */
    protected class MioPhoneStateListener extends PhoneStateListener {
        PlayerWidgetBroadcast pwb;
        Context context;

        public MioPhoneStateListener(PlayerWidgetBroadcast pPwb, Context pContext) {
            pwb = pPwb;
            context = pContext;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Log.d(APP, "Pause per chiamata in entrata");
                pwb.pause(context);
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * BoxMP3Player folder on external storage, with a trailing separator so file names can be
     * appended directly.
     */
    static String getPathApp() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "BoxMP3Player" + File.separator;
    }

    /**
     * Props file that holds the shuffle flag, lastPos and the widget colours.
     */
    static String getPathProps() {
        return getPathApp() + "Box MP3 Player" + ".ini";
    }

    /**
     * All pending intents use request code 0 with FLAG_UPDATE_CURRENT, and they stay distinct
     * because each carries a different action. Each button broadcasts its action to this receiver,
     * while the text opens the activity.
     */
    protected static void updateWidgetId(Context context, AppWidgetManager appWidgetManager, RemoteViews views, int appWidgetId) {

        // register for button event
        Intent playIntent = new Intent(context, PlayerWidgetBroadcast.class);
        playIntent.setAction(ACTION_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_play, playPendingIntent);

        // register for button event
        Intent nextIntent = new Intent(context, PlayerWidgetBroadcast.class);
        nextIntent.setAction(ACTION_NEXT);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_next, nextPendingIntent);

        // register for button event
        Intent prevIntent = new Intent(context, PlayerWidgetBroadcast.class);
        prevIntent.setAction(ACTION_PREV);
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_prev, prevPendingIntent);

        // register for button event
        Intent shuffleIntent = new Intent(context, PlayerWidgetBroadcast.class);
        shuffleIntent.setAction(ACTION_SHUFFLE);
        PendingIntent shufflePendingIntent = PendingIntent.getBroadcast(context, 0, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_shuffle, shufflePendingIntent);

        // register for button event
        Intent appIntent = new Intent(context, BoxMP3Player.class);
        appIntent.setAction(ACTION_PLAY_APP);
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_testo, appPendingIntent);

        if (PropsUtil.getPropBoolean(getPathProps(), context.getString(R.string.p_shuffle))) {
            views.setInt(R.id.w_shuffle, "setBackgroundResource", R.drawable.w_shuffle_on);
        } else {
            views.setInt(R.id.w_shuffle, "setBackgroundResource", R.drawable.w_shuffle);
        }

        // Colours are stored as RRGGBB hex without "#"; a null value leaves the layout's own
        // colours.
        String sColorWidget = PropsUtil.getProp(getPathProps(), context.getString(R.string.p_w_back_color));
        String sColorWidgetL = PropsUtil.getProp(getPathProps(), context.getString(R.string.p_w_lock_back_color));

        boolean isLockScreen = false;
        // Options and the keyguard host category are read only on API 17 and later; otherwise, or
        // when the category is missing (-1), the home-screen colour is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int category = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            isLockScreen = category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        }
        if (isLockScreen) {
            if (sColorWidgetL != null) {
                // The root gets the black or white result of getTextColor, the top row and the
                // text background get the stored colour, and the text gets the contrasting black
                // or white.
                views.setInt(R.id.w_root, "setBackgroundColor",
                        getTextColor(sColorWidgetL));
                views.setInt(R.id.w_rigaSopra, "setBackgroundColor",
                        Color.parseColor("#" + sColorWidgetL));
                views.setInt(R.id.w_testo, "setBackgroundColor",
                        Color.parseColor("#" + sColorWidgetL));
                views.setTextColor(R.id.w_testo, getTextColor(sColorWidgetL));
            }
        } else {
            if (sColorWidget != null) {
                views.setInt(R.id.w_root, "setBackgroundColor",
                        getTextColor(sColorWidget));
                views.setInt(R.id.w_rigaSopra, "setBackgroundColor",
                        Color.parseColor("#" + sColorWidget));
                views.setInt(R.id.w_testo, "setBackgroundColor",
                        Color.parseColor("#" + sColorWidget));
                views.setTextColor(R.id.w_testo, getTextColor(sColorWidget));
            }
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shows a long toast through the static handler, so it can be called from the polling thread
     * as well as from onReceive.
     */
    protected static void alert(final Context context, final String pMsg) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, pMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
