package it.box.android.mp3player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import it.box.android.util.PropsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseTest {
	private String a, b, c;
	private BoxMP3Player app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		a = Host.mp3("Music/a.mp3", 20);
		b = Host.mp3("Music/b.mp3", 20);
		c = Host.mp3("Music/sub/c.mp3", 20);
		app = Host.launch(null).get();
	}

	private List<String> lastList() {
		return Arrays.asList(BoxMP3PlayerTools.leggiLastList(app.sPathApp + "lastlist.obj"));
	}

	@Test
	public void foldersTapPlaysItsFolderFromTheSong() throws Exception {
		ListView lv = Host.openMusicFolder(app);
		Host.waitFor(() -> Host.rows(lv, R.id.testo).contains("b"));
		assertEquals("folders first", Arrays.asList("..", "sub", "a", "b"), Host.rows(lv, R.id.testo));
		shadowOf(lv).performItemClick(3);
		Host.chosen(app);
		assertEquals(Arrays.asList(a, b), lastList());
		assertEquals(1, app.mp3Corr);
		assertTrue(app.MP.isPlaying());
	}

	@Test
	public void foldersCheckedFolderPlaysItsSongs() throws Exception {
		ListView lv = Host.openMusicFolder(app);
		Host.waitFor(() -> Host.rows(lv, R.id.testo).contains("sub"));
		Host.contextMenu(lv, 1, "Play");
		Host.chosen(app);
		assertEquals(Arrays.asList(c), lastList());
	}

	@Test
	public void songsFilterAndTapPlaysTheFilteredList() throws Exception {
		ListView lv = Host.openChooser(app, R.id.ch_songs);
		Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		((EditText) Host.chooser.findViewById(R.id.filtro)).setText("b");
		Host.waitFor(() -> lv.getAdapter().getCount() == 1);
		shadowOf(lv).performItemClick(0);
		Host.chosen(app);
		assertEquals(Arrays.asList(b), lastList());
		assertEquals(0, app.mp3Corr);
		assertTrue(app.MP.isPlaying());
	}

	@Test
	public void playlistWrittenPlayedEditedAndDeleted() throws Exception {
		ListView lv = Host.openChooser(app, R.id.ch_songs);
		Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		lv.getChildAt(0).findViewById(R.id.rp_check).performClick();
		lv.getChildAt(2).findViewById(R.id.rp_check).performClick();
		Host.menu(Host.chooser, "Add to playlist");
		Host.dialogItem("New playlist");
		Host.dialogOk("x");
		String pl = app.sPathApp + "x.pl";
		List<String> written = FoldersF.getPlaylist(pl);
		assertEquals(2, written.size());
		assertTrue(written.contains(a) && written.contains(c));

		Host.chooser.findViewById(R.id.ch_playlist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Host.dialogItem("x");
		ListView pv = (ListView) Host.chooser.findViewById(R.id.lista);
		String second = written.get(1);
		Host.menu(Host.chooser, app.getString(R.string.menu_p_rename));
		Host.dialogOk("y");
		assertFalse(new File(pl).exists());
		pl = app.sPathApp + "y.pl";
		Host.contextMenu(pv, 1, app.getString(R.string.menu_p_move));
		Host.dialogOk("1");
		assertEquals("move swaps", Arrays.asList(second, written.get(0)), FoldersF.getPlaylist(pl));
		Host.menu(Host.chooser, app.getString(R.string.menu_p_sort));
		Host.dialogItem("By filename");
		assertEquals(Arrays.asList(a, c), FoldersF.getPlaylist(pl));
		EditText filter = (EditText) Host.chooser.findViewById(R.id.filtro);
		filter.setText("c");
		Host.menu(Host.chooser, app.getString(R.string.menu_p_sort));
		Host.dialogItem("By path file");
		assertEquals("sorted with a filter, nothing is lost", Arrays.asList(a, c), FoldersF.getPlaylist(pl));
		filter.setText("");
		Host.menu(Host.chooser, app.getString(R.string.menu_p_sort));
		Host.dialogItem("By drag and drop");
		ShadowActivity.IntentForResult sortRequest = shadowOf(Host.chooser).getNextStartedActivityForResult();
		PlaylistSort sort = Robolectric.buildActivity(PlaylistSort.class, sortRequest.intent).setup().get();
		ViewGroup sv = (ViewGroup) ((ViewGroup) ((ViewGroup) sort.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		Host.waitFor(() -> sv.getChildAt(0) instanceof LinearLayout);
		ViewGroup rowsView = (ViewGroup) sv.getChildAt(0);
		DragEvent drop = DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, rowsView.getChildAt(0), null, null, null, null, false);
		rowsView.getChildAt(1).dispatchDragEvent(drop);
		sort.finish();
		shadowOf(Host.chooser).receiveResult(sortRequest.intent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("dropped on the other row", Arrays.asList(c, a), FoldersF.getPlaylist(pl));
		Host.menu(Host.chooser, app.getString(R.string.menu_p_sort));
		Host.dialogItem("By path file");
		Host.contextMenu(pv, 0, app.getString(R.string.menu_p_delete));
		assertEquals(Arrays.asList(c), FoldersF.getPlaylist(pl));
		shadowOf(pv).performItemClick(0);
		Host.chosen(app);
		assertEquals(Arrays.asList(c), lastList());
		assertEquals(app.getString(R.string.app_name) + " - y", app.getTitle().toString());
		assertTrue(app.MP.isPlaying());

		shadowOf(app).clickMenuItem(R.id.menu_main_delete_playlist);
		Host.dialogItem("y");
		Host.dialogOk(null);
		assertFalse(new File(pl).exists());
	}

	@Test
	public void lastSongDeletedDeletesThePlaylist() throws Exception {
		FoldersF.writePlaylist(new java.util.ArrayList<String>(Arrays.asList(a)), app.sPathApp, "one", false, app, false);
		ListView pv = Host.openChooser(app, R.id.ch_playlist);
		Host.dialogItem("one");
		Host.contextMenu(pv, 0, app.getString(R.string.menu_p_delete));
		assertFalse(new File(app.sPathApp + "one.pl").exists());
	}

	@Test
	public void playlistAppendSkipsPathsAlreadyThere() {
		java.util.ArrayList<String> l = new java.util.ArrayList<String>(Arrays.asList(a, b));
		FoldersF.writePlaylist(l, app.sPathApp, "p", false, app, false);
		FoldersF.writePlaylist(new java.util.ArrayList<String>(Arrays.asList(b, c)), app.sPathApp, "p", true, app, false);
		assertEquals(Arrays.asList(a, b, c), FoldersF.getPlaylist(app.sPathApp + "p.pl"));
		FoldersF.writePlaylist(new java.util.ArrayList<String>(Arrays.asList(c)), app.sPathApp, "p", false, app, false);
		assertEquals("an existing playlist is not overwritten", 3, FoldersF.getPlaylist(app.sPathApp + "p.pl").size());
	}

	@Test
	public void extensionFilterIgnoresCaseAndNeedsAName() {
		FoldersF.mioExtFilter f = new FoldersF.mioExtFilter("mp3");
		assertTrue(f.accept(null, "a.MP3"));
		assertFalse(f.accept(null, ".mp3"));
		assertFalse(f.accept(null, "a.mp3.pl"));
	}

	@Test
	public void folderCacheIsReusedWhileTheFolderTimeIsUnchanged() throws Exception {
		File empty = new File(new File(a).getParentFile(), "empty");
		empty.mkdirs();
		empty.setLastModified(1000000L);
		PropsUtil.setProp(app.sPathProps, app.getString(R.string.p_showOnlyDirsMP3), true);
		ListView lv = Host.openMusicFolder(app);
		Host.waitFor(() -> Host.rows(lv, R.id.testo).contains("sub"));
		assertFalse(Host.rows(lv, R.id.testo).contains("empty"));

		Host.mp3("Music/empty/d.mp3", 1);
		empty.setLastModified(1000000L);
		((EditText) Host.chooser.findViewById(R.id.filtro)).setText("");
		Host.menu(Host.chooser, "Show all dirs");
		Host.menu(Host.chooser, "Show only dirs with mp3");
		Host.waitFor(() -> Host.rows(lv, R.id.testo).contains("sub"));
		assertFalse("cached while the time is unchanged", Host.rows(lv, R.id.testo).contains("empty"));

		empty.setLastModified(2000000L);
		Host.menu(Host.chooser, "Show all dirs");
		Host.menu(Host.chooser, "Show only dirs with mp3");
		Host.waitFor(() -> Host.rows(lv, R.id.testo).contains("empty"));

		// a listing cancelled, as on leaving the screen, while it walks the changed folder
		empty.setLastModified(3000000L);
		Fragment folders = Host.chooser.getSupportFragmentManager().findFragmentById(R.id.ch_frame);
		Class<?> task = Class.forName(FoldersF.class.getName() + "$listFilesAsync");
		Constructor<?> ctor = task.getDeclaredConstructor(FoldersF.class, Activity.class);
		ctor.setAccessible(true);
		AsyncTask<?, ?, ?> listing = (AsyncTask<?, ?, ?>) ctor.newInstance(folders, Host.chooser);
		listing.cancel(true);
		Method walk = task.getDeclaredMethod("addFileToLista", List.class, File.class, boolean.class, long.class);
		walk.setAccessible(true);
		walk.invoke(listing, new ArrayList<Object>(), empty, true, System.currentTimeMillis());
		Host.menu(Host.chooser, "Show all dirs");
		Host.menu(Host.chooser, "Show only dirs with mp3");
		Host.waitFor(() -> Host.rows(lv, R.id.testo).contains("empty"));
	}
}
