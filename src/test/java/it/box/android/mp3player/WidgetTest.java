/*
 * Checks the home-screen widget and its link with the player through Robolectric's widget manager.
 * place creates one widget on the widget_41 layout. The helpers read its rendered view: the song
 * name, the drawable resource behind a button, and lastPos. Taps and app updates travel as
 * broadcasts, so each helper idles the main looper and then calls Host.deliverStarts to run the
 * service they start. Results that appear later are awaited with Host.waitFor. Only some tests
 * save a last list; in the others the widget builds one itself.
 */
package it.box.android.mp3player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import it.box.android.util.PropsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private String[] songs;
	private AppWidgetManager awm;
	private int id;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		songs = new String[] { Host.mp3("Music/a.mp3", 20), Host.mp3("Music/b.mp3", 20), Host.mp3("Music/c.mp3", 20) };
		// The manager comes from the application context, the same context the widget broadcasts
		// and service starts go through.
		awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
	}

	private void place() {
		// The id is kept for later reads of the view; tests that skip place have no widget at all.
		id = shadowOf(awm).createWidget(PlayerWidgetProvider.class, R.layout.widget_41);
	}

	private View widget() {
		return shadowOf(awm).getViewFor(id);
	}

	private String name() {
		return ((TextView) widget().findViewById(R.id.w_testo)).getText().toString();
	}

	private int background(int viewId) {
		// Gives the resource id the button's background drawable was made from, so it can be
		// compared with R.drawable values.
		return shadowOf(widget().findViewById(viewId).getBackground()).getCreatedFromResId();
	}

	/** Taps a widget button: Android sends its broadcast, and the service the widget starts. */
	private void tap(int button) {
		widget().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Host.deliverStarts();
	}

	/** The app tells the widget that its list or song changed. */
	private void updateFromApp() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), PlayerWidgetBroadcast.class)
				.setAction(PlayerWidgetBroadcast.ACTION_UPDATE_FROM_APP));
		shadowOf(Looper.getMainLooper()).idle();
		Host.deliverStarts();
	}

	private int index() {
		return PropsUtil.getPropInt(PlayerWidgetBroadcast.getPathProps(), "lastPos");
	}

	@Test
	public void widgetPlaysOnItsOwnAndTheAppTakesItUp() throws Exception {
		// No last list was saved here, so play builds it from the media provider's songs a, b and
		// c and starts a.
		place();
		tap(R.id.w_play);
		Host.waitFor(() -> "a".equals(name()) && background(R.id.w_play) == R.drawable.w_pause);
		assertTrue(Host.service.get().getMediaPlayer().isPlaying());
		assertTrue(Host.service.get().isPlaying());
		assertEquals("the list of the media provider", Arrays.asList(songs), Arrays.asList(BoxMP3PlayerTools.leggiLastList(PlayerWidgetBroadcast.getPathApp() + "lastlist.obj")));
		tap(R.id.w_next);
		Host.waitFor(() -> "b".equals(name()));
		tap(R.id.w_prev);
		Host.waitFor(() -> "a".equals(name()));
		tap(R.id.w_next);
		Host.waitFor(() -> "b".equals(name()));

		// Each tap on shuffle toggles the "Shuffle" property and the button's drawable.
		tap(R.id.w_shuffle);
		Host.waitFor(() -> background(R.id.w_shuffle) == R.drawable.w_shuffle_on);
		assertTrue(PropsUtil.getPropBoolean(PlayerWidgetBroadcast.getPathProps(), "Shuffle"));
		tap(R.id.w_shuffle);
		Host.waitFor(() -> background(R.id.w_shuffle) == R.drawable.w_shuffle);

		// The colour is read on the next tap: C8C8C8 fills the top row and gets black text, while
		// 808080 gets white text.
		PropsUtil.setProp(PlayerWidgetBroadcast.getPathProps(), "Widget colour", "C8C8C8");
		tap(R.id.w_play);
		Host.waitFor(() -> background(R.id.w_play) == R.drawable.w_play);
		assertEquals(0xFFC8C8C8, ((ColorDrawable) widget().findViewById(R.id.w_rigaSopra).getBackground()).getColor());
		assertEquals("dark text on a light colour", Color.BLACK, ((TextView) widget().findViewById(R.id.w_testo)).getCurrentTextColor());
		PropsUtil.setProp(PlayerWidgetBroadcast.getPathProps(), "Widget colour", "808080");
		tap(R.id.w_play);
		Host.waitFor(() -> ((TextView) widget().findViewById(R.id.w_testo)).getCurrentTextColor() == Color.WHITE);

		// Tapping the name opens the player with ACTION_PLAY_APP. The player takes up the widget's
		// song 1, "b", already playing, and afterwards the service no longer reports
		// isModFromWidget.
		tap(R.id.w_testo);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlayerWidgetBroadcast.ACTION_PLAY_APP, open.getAction());
		BoxMP3Player app = Host.launch(open).get();
		assertEquals(1, app.mp3Corr);
		assertEquals("b", ((TextView) app.findViewById(R.id.main_titolo)).getText().toString());
		assertTrue(app.bPlaying);
		assertEquals("Pause", ((TextView) app.findViewById(R.id.main_play)).getText().toString());
		assertFalse(Host.service.get().isModFromWidget());
	}

	@Test
	public void theAppTellsTheWidgetOfSongsAndExit() throws Exception {
		BoxMP3PlayerTools.scriviLastList(PlayerWidgetBroadcast.getPathApp() + "lastlist.obj", songs);
		place();
		ActivityController<BoxMP3Player> main = Host.launch(null);
		BoxMP3Player app = main.get();
		// Playing and skipping in the player update the widget, and exiting the player sets the
		// play drawable again.
		app.findViewById(R.id.main_play).performClick();
		Host.waitFor(() -> "a".equals(name()) && background(R.id.w_play) == R.drawable.w_pause);
		app.findViewById(R.id.main_next).performClick();
		Host.waitFor(() -> "b".equals(name()));
		shadowOf(app).clickMenuItem(R.id.menu_main_exit);
		main.destroy();
		Host.waitFor(() -> background(R.id.w_play) == R.drawable.w_play);
	}

	@Test
	public void orderWrapsAndPreviousStopsAtTheFirst() throws Exception {
		place();
		// From 2, next wraps to 0 ("a"), and previous at 0 stays there with lastPos 0.
		PropsUtil.setProp(PlayerWidgetBroadcast.getPathProps(), "lastPos", 2);
		tap(R.id.w_next);
		Host.waitFor(() -> "c".equals(name()));
		tap(R.id.w_next);
		Host.waitFor(() -> "a".equals(name()));
		tap(R.id.w_prev);
		assertEquals("a", name());
		assertEquals(0, index());
	}

	@Test
	public void shuffleDrawsEachSongOnceBeforeRepeating() throws Exception {
		place();
		tap(R.id.w_shuffle);
		Host.waitFor(() -> background(R.id.w_shuffle) == R.drawable.w_shuffle_on);
		Set<Integer> drawn = new HashSet<Integer>();
		drawn.add(index());
		// With shuffle on, the starting song plus two more draws cover all three songs, so no song
		// repeats within a round.
		for (int i = 0; i < 2; i++) {
			tap(R.id.w_next);
			drawn.add(index());
		}
		assertEquals(3, drawn.size());

		// A fourth draw begins a new round. The list is then replaced with d and e and announced
		// to the widget, so the next draw comes from the new list.
		tap(R.id.w_next);
		String[] other = { Host.mp3("Music/d.mp3", 20), Host.mp3("Music/e.mp3", 20) };
		BoxMP3PlayerTools.scriviLastList(PlayerWidgetBroadcast.getPathApp() + "lastlist.obj", other);
		updateFromApp();
		tap(R.id.w_next);
		assertTrue("drawn from the app's new list", Arrays.asList("d", "e").contains(name()));
	}

	@Test
	public void lastPosIsTakenUpAfterAReset() throws Exception {
		BoxMP3PlayerTools.scriviLastList(PlayerWidgetBroadcast.getPathApp() + "lastlist.obj", songs);
		place();
		// lastPos 2 is set after the widget is placed; the update from the app makes the widget
		// read it and show "c".
		PropsUtil.setProp(PlayerWidgetBroadcast.getPathProps(), "lastPos", 2);
		updateFromApp();
		Host.waitFor(() -> "c".equals(name()));
	}

	@Test
	public void previousAfterTenSecondsRestartsTheSong() throws Exception {
		place();
		tap(R.id.w_play);
		Host.waitFor(() -> background(R.id.w_play) == R.drawable.w_pause);
		// Eleven seconds in, previous restarts "a" rather than moving back, so the position drops
		// below one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		tap(R.id.w_prev);
		assertEquals("a", name());
		assertTrue(Host.service.get().getMediaPlayer().getCurrentPosition() < 1000);
	}

	@Test
	public void nothingHappensWithoutAPlacedWidget() {
		// With no widget placed, a play broadcast starts no service and creates no service
		// instance.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), PlayerWidgetBroadcast.class)
				.setAction(PlayerWidgetBroadcast.ACTION_PLAY));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(BoxMP3PlayerService.getInstance());
	}
}
