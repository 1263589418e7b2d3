/*
 * Keeps the player's MediaPlayer in a long-lived service and moves the service in and out of the
 * foreground with a notification. onCreate creates the player and finds, by reflection, either
 * startForeground/stopForeground or the older setForeground. play and stop route through the
 * compat methods, which a flag makes idempotent. onStartCommand publishes the instance for
 * getInstance, onBind runs a play or stop command from the intent action, and onDestroy clears the
 * instance and releases the player.
 */
package it.box.android.mp3player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BoxMP3PlayerService extends Service {
	public static final String APP = "BOXMP3PLAYERSERVICE";
	
	/**
	 * Set only in onStartCommand and cleared in onDestroy, so getInstance returns null for a
	 * service that has only been bound.
	 */
	private static BoxMP3PlayerService boxService = null;
	
	private NotificationManager mNM;
	
	private static final Class<?>[] mSetForegroundSignature = new Class[] {
			Boolean.TYPE };
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			Integer.TYPE, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
			Boolean.TYPE };
	
	/**
	 * After onCreate either the start/stop pair is set or only mSetForeground is; the compat
	 * methods pick their branch by testing the pair for null.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Makes repeated play or stop calls no-ops instead of entering or leaving the foreground
	 * twice.
	 */
	private boolean bForeground = false;
	
	static final String ACTION_CREATE = "create";
	static final String ACTION_PLAY = "play";
	static final String ACTION_STOP = "stop";
	
	private static final int NOTIFICATION = 12345;
	
	private MediaPlayer MP = null;
	
	private boolean bNotification = false;
	private boolean modFromWidget = false;
	
	public class LocalBinder extends Binder {
		BoxMP3PlayerService getService() {
			return BoxMP3PlayerService.this;
		}
	}
	
	/**
	 * Reflection failures are only logged; the calling compat method has already flipped
	 * bForeground by then.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w(APP, "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w(APP, "Unable to invoke method", e);
		}
	}
	
	void startForegroundCompat(int id, Notification notification) {
		if (!bForeground) {
			bForeground = true;
			if (mStartForeground != null) {
				mStartForegroundArgs[0] = Integer.valueOf(id);
				mStartForegroundArgs[1] = notification;
				invokeMethod(mStartForeground, mStartForegroundArgs);
			} else {
				// Fallback branch: the service is flagged foreground and the notification is
				// posted separately through NotificationManager.
				mSetForegroundArgs[0] = Boolean.valueOf(true);
				invokeMethod(mSetForeground, mSetForegroundArgs);
				mNM.notify(id, notification);
			}
		}
	}
	
	void stopForegroundCompat(int id) {
		if (bForeground) {
			bForeground = false;
			if (mStopForeground != null) {
				// Passing true makes stopForeground remove the notification as well.
				mStopForegroundArgs[0] = Boolean.valueOf(true);
				invokeMethod(mStopForeground, mStopForegroundArgs);
			} else {
				mNM.cancel(id);
				mSetForegroundArgs[0] = Boolean.valueOf(false);
				invokeMethod(mSetForeground, mSetForegroundArgs);
			}
		}
	}
	
	@Override
	public void onCreate() {
		Log.d(APP, "onCreate");
		
		MP = new MediaPlayer();
		
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Both are cleared even when only stopForeground was missing, so the pair is used
			// together or not at all.
			mStartForeground = mStopForeground = null;
			try {
				mSetForeground = getClass().getMethod("setForeground",
						mSetForegroundSignature);
			} catch (NoSuchMethodException e2) {
				throw new IllegalStateException(
						"OS doesn't have Service.startForeground OR Service.setForeground!");
			}
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(APP, "onStart");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boxService = this;
		Log.d(APP, "onStartCommand boxService null? " + (boxService == null));
		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	void handleCommand(Intent intent) {
		// A null action matches neither constant, so the bind runs no command.
		if (ACTION_PLAY.equals(intent.getAction())) {
			play( "" );
		} else if (ACTION_STOP.equals(intent.getAction())) {
			stop();
		}
	}
	
	public void play( String msg ) {
		Log.d(APP, "Play");
		// The notification is built only on the first play after a stop; tapping it reopens
		// BoxMP3Player in a new task.
		if (!bNotification) {
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, BoxMP3Player.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
					0);
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher).setTicker("Box MP3 Player")
					.setWhen(System.currentTimeMillis()).setContentTitle("Box MP3 Player")
					.setContentText("").setContentIntent(contentIntent).build();

			startForegroundCompat(NOTIFICATION, notification);
			bNotification = true;
		}
	}
	
	public void stop() {
		Log.d(APP, "Stop");
		stopForegroundCompat(NOTIFICATION);
		bNotification = false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(APP, "onBind");
		handleCommand(intent);
		return mBinder;
	}

    public MediaPlayer getMediaPlayer() {
    	return MP;
    }
    
    /**
     * The old player is released before being replaced, so a reference kept from getMediaPlayer
     * must not be used afterwards.
     */
    public MediaPlayer resetMediaPlayer() {
    	
      if (MP != null) MP.release();
      MP = new MediaPlayer();
      return MP;
    }
    
    /**
     * Reports the foreground flag set by play and cleared by stop, not the MediaPlayer's own
     * state.
     */
    public boolean isPlaying() {
    	return bNotification;
    }

    @Override
    public void onDestroy() {
    	boxService = null;
        stopForegroundCompat(NOTIFICATION);
        
        
        MP.release();
        MP = null;
        
        Log.d(APP, "Servizio onDestroy");
    }
    
    public static BoxMP3PlayerService getInstance() {
    	return boxService;
    }

	public boolean isModFromWidget() {
		return modFromWidget;
	}

	public void setModFromWidget(boolean modFromWidget) {
		this.modFromWidget = modFromWidget;
	}
    
}
