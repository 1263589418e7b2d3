/*
 * Checks the tools reached from the player's menu, its context menu and hardware inputs:
 * equalizer, volume, ringtone, sleep timer, song info, help, headset buttons, audio focus, calls,
 * shake and exit. setUp saves three 20-second songs as the last list. Each test calls start to
 * launch the player only after its own setup, since several tests first change files or lastPos.
 * Screens opened by a menu item are built from the intent the player started, through opened.
 * Dialogs are reached through the latest dialog Robolectric recorded.
 */
package it.box.android.mp3player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import it.box.android.util.PropsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private String[] songs;
	private ActivityController<BoxMP3Player> main;
	private BoxMP3Player app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		songs = new String[] { Host.mp3("Music/a.mp3", 20), Host.mp3("Music/b.mp3", 20), Host.mp3("Music/c.mp3", 20) };
		BoxMP3PlayerTools.scriviLastList(PlayerWidgetBroadcast.getPathApp() + "lastlist.obj", songs);
	}

	private void start() {
		main = Host.launch(null);
		app = main.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the activity from the last intent the player started; c must match the class that
	 * intent targets, or the cast fails.
	 */
	private <T extends android.app.Activity> T opened(Class<T> c) {
		return Robolectric.buildActivity(c, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void equalizerBandsAndPresetsApplyWhenASongStarts() {
		start();
		shadowOf(app).clickMenuItem(R.id.menu_main_equalizer);
		Equalizer eq = opened(Equalizer.class);
		eq.findViewById(R.id.e_yes).performClick();
		assertTrue(PropsUtil.getPropBoolean(app.sPathProps, "equalizer"));
		SeekBar bar = (SeekBar) eq.findViewById(R.id.e_bar1);
		bar.setProgress(bar.getMax());
		// The label at the bar's top shows the highest level in display units; moving the bar to
		// its max stores that same number as eq1 and shows it beside the bar.
		int top = Integer.parseInt(((TextView) eq.findViewById(R.id.e_lvolpiu)).getText().toString());
		assertEquals("stored in display units", top, PropsUtil.getPropInt(app.sPathProps, "eq1"));
		assertEquals(String.valueOf(top), ((TextView) eq.findViewById(R.id.e_tbar1)).getText().toString());

		// a released equalizer fails once, and the band is set again on a new one
		BoxMP3PlayerTools.releaseEqualizer();
		// One step below the top gives (top - 1) * 125 millibels on band 0 of the equalizer that
		// getEqualizer returns after the release.
		bar.setProgress(bar.getMax() - 1);
		android.media.audiofx.Equalizer fx = (android.media.audiofx.Equalizer) BoxMP3PlayerTools.getEqualizer(app, 0);
		assertEquals((top - 1) * 125, fx.getBandLevel((short) 0));

		// the stand-in's "Bass" sets 600 and 300 millibels: stored as 4 and 2
		eq.findViewById(R.id.e_presets).performClick();
		idle();
		Host.dialogItem("Bass");
		// 600 / 125 is 4.8 and 300 / 125 is 2.4, so the saved 4 and 2 show that the levels are
		// truncated to display units; the other three bands stay 0.
		int[] saved = new int[5];
		for (int i = 0; i < 5; i++) saved[i] = PropsUtil.getPropInt(app.sPathProps, "eq" + (i + 1));
		assertArrayEquals("the preset's levels saved", new int[] { 4, 2, 0, 0, 0 }, saved);

		// eq1 is set to 3 and the live band is zeroed, so the 375 below (3 * 125) can only come
		// from the player applying the stored levels when next and play start a song. Band 1 keeps
		// the preset's 2, giving 250.
		PropsUtil.setProp(app.sPathProps, "eq1", 3);
		fx.setBandLevel((short) 0, (short) 0);
		app.findViewById(R.id.main_next).performClick();
		app.findViewById(R.id.main_play).performClick();
		fx = (android.media.audiofx.Equalizer) BoxMP3PlayerTools.getEqualizer(app, 0);
		assertEquals("scaled by 125 when the song starts", 375, fx.getBandLevel((short) 0));
		assertEquals(2 * 125, fx.getBandLevel((short) 1));
	}

	@Test
	public void volumeDialogStepsTheMusicVolume() {
		start();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// From 5, one step up gives 6 and two steps down give 4; the label shows the level against
		// the stream maximum.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		shadowOf(app).clickMenuItem(R.id.menu_main_volume);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.vol_piu).performClick();
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		d.findViewById(R.id.vol_meno).performClick();
		d.findViewById(R.id.vol_meno).performClick();
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("4 of " + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), ((TextView) d.findViewById(R.id.vol_label)).getText().toString());
	}

	@Test
	public void ringtoneUpdatesAKnownSongAndInsertsANewOne() throws Exception {
		start();
		// The menu sets the current song, index 0, as the ringtone. Its row in the external audio
		// table is found by the last segment of the ringtone URI and is marked as a ringtone.
		shadowOf(app).clickMenuItem(R.id.menu_main_ringtone);
		assertEquals(app.getString(R.string.msg_ringtone_ok), ShadowToast.getTextOfLatestToast());
		Uri ring = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE }, "_id = ?", new String[] { ring.getLastPathSegment() }, null);
		assertTrue(c.moveToFirst());
		assertEquals(songs[0], c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();

		// A file in the app's files folder has no row in the media tables yet, so setting it as
		// the ringtone adds a row in the internal table with IS_MUSIC 0.
		File other = new File(app.getFilesDir(), "new.mp3");
		try (FileOutputStream o = new FileOutputStream(other)) {
			o.write(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0, 0 });
		}
		new BoxMP3PlayerTools(app).settaRingtone(app, 1000, other.getAbsolutePath());
		ring = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		c = app.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_MUSIC }, "_id = ?", new String[] { ring.getLastPathSegment() }, null);
		assertTrue(c.moveToFirst());
		assertEquals(other.getAbsolutePath(), c.getString(0));
		assertEquals(0, c.getInt(1));
		c.close();
	}

	/** Sets the sleep timer's dialog to the time of now plus the minutes, and presses its button. */
	private void sleepAt(int minutes, int button) {
		// The latest alert dialog must be the sleep timer's, whose view is a TimePicker; adding 0
		// minutes sets the picker to the current minute.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		GregorianCalendar at = new GregorianCalendar();
		at.add(GregorianCalendar.MINUTE, minutes);
		TimePicker tp = (TimePicker) shadowOf(d).getView();
		tp.setCurrentHour(at.get(GregorianCalendar.HOUR_OF_DAY));
		tp.setCurrentMinute(at.get(GregorianCalendar.MINUTE));
		d.getButton(button).performClick();
		idle();
	}

	@Test
	public void sleepTimerClosesTheAppAtItsTimeAndCanBeDeleted() throws Exception {
		// If more than 40 seconds of the minute have passed, waiting 21 seconds moves into the
		// next minute, so at least 19 seconds of the current minute remain when the test begins.
		if (new GregorianCalendar().get(GregorianCalendar.SECOND) > 40) Thread.sleep(21000);
		start();
		app.findViewById(R.id.main_play).performClick();
		shadowOf(app).clickMenuItem(R.id.menu_main_sleep);
		sleepAt(1, DialogInterface.BUTTON_POSITIVE);
		// The timer is set asynchronously, so the test waits for both the flag and the visible
		// timer icon. Tapping the icon reopens the dialog, whose negative button cancels the
		// timer.
		Host.waitFor(() -> app.bSleep && app.ibTimer.getVisibility() == View.VISIBLE);
		app.ibTimer.performClick();
		sleepAt(1, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(app.bSleep);
		assertEquals(View.GONE, app.ibTimer.getVisibility());
		assertEquals("Sleep Timer canceled!", ShadowToast.getTextOfLatestToast());

		shadowOf(app).clickMenuItem(R.id.menu_main_sleep);
		sleepAt(1, DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> app.bSleep);
		// After 200 ms, the one-minute timer must not have closed the app. Resetting it to the
		// current minute does close the app, and destroying the activity then stops the service
		// and playback.
		Thread.sleep(200);
		assertFalse("not before its minute", app.isFinishing());
		app.ibTimer.performClick();
		sleepAt(0, DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> app.isFinishing());
		main.destroy();
		assertNotNull("the service stopped", shadowOf(app).getNextStoppedService());
		assertFalse(app.MP.isPlaying());
	}

	@Test
	public void infoOfTheSongAndOfARowAndRemoveFromList() throws Exception {
		// the first song lasts half a second and ends with an ID3v1 tag in ISO-8859-1
		byte[] half = new byte[8000];
		half[0] = (byte) 0xff; half[1] = (byte) 0xfb; half[2] = (byte) 0x90;
		// "TAG" followed by the title is copied into the last 128 bytes, where an ID3v1 tag sits.
		// ISO-8859-1 stores è as a single byte, so reading it in another charset would garble the
		// title.
		byte[] tag = "TAGCaff\u00e8".getBytes("ISO-8859-1");
		System.arraycopy(tag, 0, half, 8000 - 128, tag.length);
		try (FileOutputStream fos = new FileOutputStream(songs[0])) {
			fos.write(half);
		}
		// lastPos 2 makes "c" current, so the menu info describes songs[2], while the context menu
		// on row 0 describes the edited songs[0].
		PropsUtil.setProp(PlayerWidgetBroadcast.getPathProps(), "lastPos", 2);
		start();
		shadowOf(app).clickMenuItem(R.id.menu_main_curr_info);
		String info = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.testosad)).getText().toString();
		assertTrue(info, info.startsWith("* File: " + songs[2] + "\n* Duration: 0:20"));

		ListView lv = (ListView) app.findViewById(R.id.main_lista);
		Host.contextMenu(lv, 0, app.getString(R.string.menu_main_curr_info));
		info = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.testosad)).getText().toString();
		assertTrue(info, info.startsWith("* File: " + songs[0]));
		// 8000 bytes in half a second is 128000 bits per second, which the info shows as 125.
		assertTrue(info, info.contains("* Avg bitrate: 125 kbs") && info.contains("* ID3 Title: Caff\u00e8"));

		// Row 0 lies before the current song, so removing it shifts the current index and the
		// saved lastPos from 2 to 1, while "c" stays as the title.
		Host.contextMenu(lv, 0, app.getString(R.string.menu_main_remove));
		assertEquals(Arrays.asList(songs[1], songs[2]), Arrays.asList(BoxMP3PlayerTools.leggiLastList(app.sPathApp + "lastlist.obj")));
		assertEquals("the current song stays", 1, app.mp3Corr);
		assertEquals("c", ((TextView) app.findViewById(R.id.main_titolo)).getText().toString());
		assertEquals(1, PropsUtil.getPropInt(app.sPathProps, "lastPos"));
	}

	@Test
	public void helpInfoAndItsLinks() {
		start();
		shadowOf(app).clickMenuItem(R.id.menu_main_help);
		Help help = opened(Help.class);
		// The help screen's text is the first child of the first child of the content view.
		assertTrue(((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0))
				.getText().toString().startsWith("Box MP3 Player plays"));

		shadowOf(app).clickMenuItem(R.id.menu_main_info);
		Help info = opened(Help.class);
		WebView wv = (WebView) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		// The info page links to box-app: addresses that the WebView client handles itself.
		// whatsnew loads new data, donate starts an activity on DONATE_URL, and help swaps the
		// content for a ScrollView.
		assertTrue(shadowOf(wv).getLastLoadData().data.contains("box-app:whatsnew"));
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "box-app:whatsnew");
		assertTrue(shadowOf(wv).getLastLoadData().data.contains("What's new"));
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "box-app:donate");
		assertEquals(Help.DONATE_URL, shadowOf(info).getNextStartedActivity().getDataString());
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "box-app:help");
		assertTrue(((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0) instanceof android.widget.ScrollView);
	}

	/**
	 * Sends the presses as media-button broadcasts, idling after each. The song index and play
	 * flag are read only after all presses are delivered, so the wait needs the player to change
	 * one of them afterwards, reacting to the series as a whole.
	 */
	private void headset(int presses) throws InterruptedException {
		for (int i = 0; i < presses; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
			idle();
		}
		int before = app.mp3Corr;
		boolean playing = app.bPlaying;
		Host.waitFor(() -> app.mp3Corr != before || app.bPlaying != playing);
	}

	@Test
	public void headsetCallFocusAndShake() throws Exception {
		PropsUtil.setProp(PlayerWidgetBroadcast.getPathProps(), "lastPos", 1);
		start();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added so the player has a sensor to listen to once the shake option
		// is on.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		// Starting from song 1, one press plays, two presses go to 2, and three presses go back to
		// 1.
		headset(1);
		assertTrue("one press plays", app.MP.isPlaying());
		headset(2);
		assertEquals("two presses: next", 2, app.mp3Corr);
		headset(3);
		assertEquals("three presses: previous", 1, app.mp3Corr);

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A transient focus loss lowers the player's volume to 0.2 and keeps it playing; regaining
		// focus returns the volume to 1.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(0.2f, shadowOf(app.MP).getLeftVolume(), 0.001);
		assertTrue("a focus loss only lowers the volume", app.MP.isPlaying());
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, shadowOf(app.MP).getLeftVolume(), 0.001);

		// Setting the call state to ringing makes the player pause.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertFalse("a ringing call pauses", app.bPlaying);

		// No sensor listener is registered while shake is off, so the first two events change
		// nothing. Turning the option on and then pausing and resuming the activity registers a
		// listener.
		assertTrue("no shake while the option is off", shadowOf(sm).getListeners().isEmpty());
		shake(sm, acc, 0f);
		shake(sm, acc, 12f);
		assertFalse(app.bPlaying);
		PropsUtil.setProp(app.sPathProps, app.getString(R.string.p_shake), true);
		main.pause().resume();
		// Going from z 0 to z 12 starts playback. After a second, z 12 and then x 10 with z 12
		// moves from song 1 to song 2.
		shake(sm, acc, 0f);
		shake(sm, acc, 12f);
		assertTrue("a shake up or down plays", app.bPlaying);
		Thread.sleep(1000);
		shake(sm, acc, 12f);
		shake(sm, acc, 12f, 10f);
		assertEquals("a shake left or right skips", 2, app.mp3Corr);
	}

	/**
	 * Builds an accelerometer event with v[0] as the z value and an optional v[1] as x, with y
	 * always 0. Each event is sent at least 210 ms after the call begins, and an interrupted sleep
	 * is ignored.
	 */
	private void shake(SensorManager sm, Sensor acc, float... v) {
		float[] values = { v.length > 1 ? v[1] : 0f, 0f, v[0] };
		try {
			Thread.sleep(210);
		} catch (InterruptedException e) {
		}
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, values).build());
		idle();
	}

	@Test
	public void exitStopsTheServiceUnlessTheWidgetStartedIt() {
		// Exiting after a plain start stops the service and playback.
		start();
		app.findViewById(R.id.main_play).performClick();
		shadowOf(app).clickMenuItem(R.id.menu_main_exit);
		assertTrue(app.isFinishing());
		main.destroy();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertFalse(app.MP.isPlaying());

		// After a start command is delivered to the service before the second launch, exit stops
		// no service and playback goes on.
		Host.service.startCommand(0, 2);
		start();
		app.findViewById(R.id.main_play).performClick();
		shadowOf(app).clickMenuItem(R.id.menu_main_exit);
		main.destroy();
		assertNull(shadowOf(app).getNextStoppedService());
		assertTrue(app.MP.isPlaying());
	}
}
