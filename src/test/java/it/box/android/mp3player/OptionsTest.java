/*
 * Drives the options screen the way a user would, then checks the properties file and the player.
 * setUp saves a three-song last list, launches the player, and opens options through its menu
 * item. It builds the Options activity from the intent that menu click started, pausing the player
 * meanwhile. tap finds a row by its property label and clicks it. prop reads that property back
 * from the file at app.sPathProps, so both rely on the string-resource labels matching the keys
 * written to the file.
 */
package it.box.android.mp3player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.box.android.util.PropsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * The player's controller is kept so the edit test can resume the player once options finish.
	 */
	private ActivityController<BoxMP3Player> main;
	private BoxMP3Player app;
	private Options options;
	private ListView lv;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		BoxMP3PlayerTools.scriviLastList(PlayerWidgetBroadcast.getPathApp() + "lastlist.obj",
				new String[] { Host.mp3("Music/a.mp3", 20), Host.mp3("Music/b.mp3", 20), Host.mp3("Music/c.mp3", 20) });
		main = Host.launch(null);
		app = main.get();
		shadowOf(app).clickMenuItem(R.id.menu_main_options);
		Intent i = shadowOf(app).getNextStartedActivity();
		main.pause();
		// The started intent is passed on so Options opens as it would from the menu; if the menu
		// click started nothing, i would be null.
		options = Robolectric.buildActivity(Options.class, i).setup().get();
		lv = (ListView) options.findViewById(R.id.lista_options);
	}

	/**
	 * Looks the row up by its displayed text rather than by a fixed position, so reordering the
	 * properties array does not break the tests; a label not in the list gives index -1. Idling
	 * the looper lets the dialogs and toasts that the click posts appear before the caller checks
	 * them.
	 */
	private void tap(int name) {
		List<String> rows = Host.rows(lv, R.id.ro_prop);
		shadowOf(lv).performItemClick(rows.indexOf(app.getString(name)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String prop(int name) {
		return PropsUtil.getProp(app.sPathProps, app.getString(name));
	}

	@Test
	public void optionsEditEveryKindAndThePlayerFollows() {
		// There is one row per entry of the properties array, and the first row is the "Player"
		// heading.
		assertEquals(app.getResources().getStringArray(R.array.properties).length, lv.getAdapter().getCount());
		assertEquals("Player", Host.rows(lv, R.id.ro_prop).get(0));

		tap(R.string.p_shuffle);
		assertEquals("true", prop(R.string.p_shuffle));

		tap(R.string.p_list_song_font);
		// 99 is above the range, so the value stays at its default of 12 and the dialog stays
		// open, which is why 18 is entered without tapping the row again.
		Host.dialogOk("99");
		assertEquals("Invalid number! \n It must be between 8 and 40", ShadowToast.getTextOfLatestToast());
		assertEquals("12", prop(R.string.p_list_song_font));
		Host.dialogOk("18");
		assertEquals("18", prop(R.string.p_list_song_font));

		// Background colour is refused until Simple UI is on; hiding the duration is turned on as
		// well so the player rows can be checked below.
		tap(R.string.p_back_color);
		assertEquals("You can set this option only if 'Simple UI' is checked", ShadowToast.getTextOfLatestToast());
		tap(R.string.p_simple_ui);
		tap(R.string.p_hide_duration);
		tap(R.string.p_back_color);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Children 2, 4 and 6 of the picker view are taken as its three seek bars; progress 0x12,
		// 0xAB and 0x05 is saved as the hex text "12AB05".
		ViewGroup bars = (ViewGroup) shadowOf(picker).getView();
		((SeekBar) bars.getChildAt(2)).setProgress(0x12);
		((SeekBar) bars.getChildAt(4)).setProgress(0xAB);
		((SeekBar) bars.getChildAt(6)).setProgress(0x05);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12AB05", prop(R.string.p_back_color));

		// Closing options and resuming the player makes it reread the properties: the font of 18
		// becomes 18 sp on the title, the duration is hidden and Simple UI is on.
		options.finish();
		main.resume();
		ListView list = (ListView) app.findViewById(R.id.main_lista);
		View row = list.getAdapter().getView(1, null, list);
		TextView titolo = (TextView) row.findViewById(R.id.rlp_titolo);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics()), titolo.getTextSize(), 0.01);
		assertEquals(View.GONE, row.findViewById(R.id.rlp_durata).getVisibility());
		assertTrue(app.bSimpleUI);
		assertEquals(0xFF0000FF, titolo.getCurrentTextColor());
		// With shuffle on and three songs, each of 20 next calls must land on a song other than
		// the current one.
		for (int i = 0; i < 20; i++) {
			int before = app.mp3Corr;
			app.next();
			assertNotEquals("shuffle picks another song", before, app.mp3Corr);
		}
	}

	@Test
	public void intRangeIsInclusiveAndNeedsANumber() {
		// "abc" fails to parse and gets the bare message, and 7 is one below the lower bound and
		// leaves 12. Both bounds are accepted: entering 40 closes the dialog, hence the second tap
		// before 8.
		tap(R.string.p_list_song_font);
		Host.dialogOk("abc");
		assertEquals("Invalid number!", ShadowToast.getTextOfLatestToast());
		Host.dialogOk("7");
		assertEquals("12", prop(R.string.p_list_song_font));
		Host.dialogOk("40");
		assertEquals("40", prop(R.string.p_list_song_font));
		tap(R.string.p_list_song_font);
		Host.dialogOk("8");
		assertEquals("8", prop(R.string.p_list_song_font));
	}

	@Test
	public void deleteAllABWithAndWithoutTheFile() throws Exception {
		// With no abList.ini in the app folder, the action only reports that it is missing; once
		// the file exists, confirming the dialog deletes it.
		tap(R.string.p_delete_ab);
		assertEquals(app.getString(R.string.msg_opt_delete_ab_no_found), ShadowToast.getTextOfLatestToast());
		File ab = new File(app.sPathApp + "abList.ini");
		ab.createNewFile();
		tap(R.string.p_delete_ab);
		Host.dialogOk(null);
		assertFalse(ab.exists());
		assertEquals(app.getString(R.string.msg_opt_delete_ab_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void defaultPropertiesAreWrittenOnlyOnce() {
		// Defaults are written on first start: 12 for the font, while false booleans such as shake
		// are left out and read back as null. Calling writeDefaultProperties again keeps the
		// stored 20, so existing keys are not overwritten.
		assertEquals("12", prop(R.string.p_list_song_font));
		assertNull("false bools are not written", prop(R.string.p_shake));
		PropsUtil.setProp(app.sPathProps, app.getString(R.string.p_list_song_font), 20);
		Options.writeDefaultProperties(app, app.sPathProps);
		assertEquals("20", prop(R.string.p_list_song_font));
	}
}
