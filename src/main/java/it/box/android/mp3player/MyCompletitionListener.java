/*
 * Advances to the next track when playback ends, through one shared listener. Either the player
 * activity or the PlayerWidgetBroadcast registers itself through getInstance. Each getInstance
 * call fills its own fields on the same instance.
 */
package it.box.android.mp3player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

public class MyCompletitionListener implements MediaPlayer.OnCompletionListener {

	public static String APP					= "BOXMP3PLAYER-COMPLIST";
	
	private static MyCompletitionListener my	= null;

	private BoxMP3Player app;
	private PlayerWidgetBroadcast wb;
	private Context wbContext;
	
	public static MyCompletitionListener getInstance(BoxMP3Player pApp){
		if (my == null){
			my = new MyCompletitionListener();
		}
		my.app = pApp;
		return my;
	}

	public static MyCompletitionListener getInstance(PlayerWidgetBroadcast pWB, Context pContext){
		if (my == null){
			my = new MyCompletitionListener();
		}
		my.wb = pWB;
		my.wbContext = pContext;
		return my;
	}
	
	/**
	 * Clearing app lets a later completion fall through to the widget handler, if one was
	 * registered.
	 */
	public static void cancelApp(){
		if (my != null){
			my.app = null;
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("BOX-TEST","Duration:"+mp.getDuration()+" Position:"+mp.getCurrentPosition()+" "+mp.isPlaying());
		// Polls every 50 ms and blocks the calling thread until the player no longer reports
		// playing, and only then moves on.
		while (mp.isPlaying()){
			Log.i("BOX-TEST","Attendo ... Dur:"+mp.getDuration()+" Pos:"+mp.getCurrentPosition()+" "+mp.isPlaying());
			SystemClock.sleep(50);
		}
		
		// When both are registered, the app takes precedence over the widget.
		if (app != null){
			Log.d(APP,"next app");
			app.next();
		}else if(wb != null){
			Log.d(APP,"next widget");
			wb.runAction(wbContext, PlayerWidgetBroadcast.ACTION_NEXT);
		}
	}

}
