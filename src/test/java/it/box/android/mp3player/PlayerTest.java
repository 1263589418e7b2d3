/*
 * Exercises the main player screen against three 30-second songs that setUp saves as the last
 * list. Each test launches BoxMP3Player through Host and clicks its buttons, idling the main
 * looper after each click. State is read back from the activity fields mp3Corr, bPlaying and MP,
 * from the service Host keeps, and from the lastPos property. The player reads lastPos at start
 * and writes it as the current song changes.
 */
package it.box.android.mp3player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.box.android.util.PropsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private String[] songs;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		songs = new String[] { Host.mp3("Music/a.mp3", 30), Host.mp3("Music/b.mp3", 30), Host.mp3("Music/c.mp3", 30) };
		BoxMP3PlayerTools.scriviLastList(PlayerWidgetBroadcast.getPathApp() + "lastlist.obj", songs);
	}

	/**
	 * Stores lastPos 1 before launching, so the player starts on the middle song and both next and
	 * previous have room to move.
	 */
	private BoxMP3Player start() {
		PropsUtil.setProp(PlayerWidgetBroadcast.getPathProps(), "lastPos", 1);
		return Host.launch(null).get();
	}

	private void click(BoxMP3Player app, int id) {
		app.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title(BoxMP3Player app) {
		return ((TextView) app.findViewById(R.id.main_titolo)).getText().toString();
	}

	@Test
	public void startShowsLastListWithLastPosHighlighted() {
		// No lastPos is stored yet, so the player starts on index 0, and its title is the file
		// name without ".mp3".
		BoxMP3Player app = Host.launch(null).get();
		// the first start writes the default options
		assertEquals(12, PropsUtil.getPropInt(app.sPathProps, app.getString(R.string.p_list_song_font)));
		ListView lv = (ListView) app.findViewById(R.id.main_lista);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(0, app.mp3Corr);
		assertEquals("a", title(app));

		// Relaunching after lastPos 2 starts on "c"; its row takes the selected colour while the
		// other rows stay white.
		PropsUtil.setProp(app.sPathProps, "lastPos", 2);
		app = Host.launch(null).get();
		lv = (ListView) app.findViewById(R.id.main_lista);
		assertEquals(2, app.mp3Corr);
		assertEquals("c", title(app));
		TextView row = (TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.rlp_titolo);
		TextView other = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.rlp_titolo);
		assertEquals(app.getResources().getColor(R.color.std_listaplay_sel), row.getCurrentTextColor());
		assertEquals(Color.WHITE, other.getCurrentTextColor());
	}

	@Test
	public void playPauseDrivesPlayerServiceButtonAndGlow() {
		BoxMP3Player app = start();
		click(app, R.id.main_play);
		assertTrue(app.MP.isPlaying());
		assertTrue(Host.service.get().isPlaying());
		assertEquals("Pause", ((TextView) app.findViewById(R.id.main_play)).getText().toString());
		// 30000 ms matches the 30 seconds asked of Host.mp3 in setUp.
		assertEquals(30000, app.MP.getDuration());
		// The glow is the second child of the play button's frame, and it animates only while a
		// song plays.
		AnimView glow = (AnimView) ((FrameLayout) app.findViewById(R.id.main_play_frame)).getChildAt(1);
		assertTrue(glow.isAnimating());

		click(app, R.id.main_play);
		assertFalse(app.MP.isPlaying());
		assertFalse(app.bPlaying);
		assertFalse(Host.service.get().isPlaying());
		assertEquals("Play", ((TextView) app.findViewById(R.id.main_play)).getText().toString());
		assertFalse(glow.isAnimating());
	}

	@Test
	public void nextPreviousWrapRestartCompletionAndTap() {
		BoxMP3Player app = start();
		// From 1, next goes to 2 and then wraps to 0, saving lastPos 0; previous at 0 does
		// nothing.
		click(app, R.id.main_next);
		assertEquals(2, app.mp3Corr);
		click(app, R.id.main_next);
		assertEquals("next wraps to the first", 0, app.mp3Corr);
		assertEquals(0, PropsUtil.getPropInt(app.sPathProps, "lastPos"));
		click(app, R.id.main_prev);
		assertEquals("previous stops at the first", 0, app.mp3Corr);

		click(app, R.id.main_play);
		// Twelve seconds into the song, previous restarts it instead of moving back, so the
		// position drops below one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		click(app, R.id.main_prev);
		assertEquals("after 10 s previous restarts", 0, app.mp3Corr);
		assertTrue(app.MP.getCurrentPosition() < 1000);

		// 31 seconds passes the 30-second length, so completion advances to song 1 and keeps
		// playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("the song's end plays the next", 1, app.mp3Corr);
		assertTrue(app.MP.isPlaying());

		ListView lv = (ListView) app.findViewById(R.id.main_lista);
		shadowOf(lv).performItemClick(2);
		assertEquals(2, app.mp3Corr);
		assertEquals("c", title(app));
		assertTrue(app.MP.isPlaying());
	}

	@Test
	public void aFileWithoutFrameHeaderIsNotPlayed() throws Exception {
		// Replacing song b with an empty file leaves it without a frame header; lastPos 1 makes it
		// the song played, so play fails with a toast naming its path.
		File bad = new File(songs[1]);
		bad.delete();
		bad.createNewFile();
		BoxMP3Player app = start();
		click(app, R.id.main_play);
		assertFalse(app.bPlaying);
		assertEquals("Error song " + songs[1], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lastListIsWrittenAndReadBack() {
		String f = PlayerWidgetBroadcast.getPathApp() + "sub/dir/list.obj";
		// A missing file reads as null; writing creates the sub/dir folders, and the list reads
		// back in the same order.
		assertNull(BoxMP3PlayerTools.leggiLastList(f));
		assertTrue(BoxMP3PlayerTools.scriviLastList(f, songs));
		assertArrayEquals(songs, BoxMP3PlayerTools.leggiLastList(f));
	}
}
