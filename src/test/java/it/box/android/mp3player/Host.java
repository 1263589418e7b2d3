package it.box.android.mp3player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import host.MediaStoreProvider;
import host.Mp3MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as Android would do it: the media provider and the media
 * info of stubs/, BoxMP3PlayerService created for the app's bind and started by its startService.
 */
class Host {
	static ServiceController<BoxMP3PlayerService> service;
	static ChooseSongs chooser;
	private static ShadowActivity.IntentForResult chooserRequest;

	static void setUp() {
		if (service != null) service.destroy();
		// a new process: the widget's receiver starts with its static state as loaded
		try {
			for (String f : new String[] { "bStarted", "bPlay", "listaSongs", "listaSongsShuffle", "indiceSong" }) {
				Field field = PlayerWidgetBroadcast.class.getDeclaredField(f);
				field.setAccessible(true);
				field.set(null, f.equals("indiceSong") ? (Object) (-1) : f.startsWith("b") ? (Object) false : null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Mp3MediaInfo.register();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BoxMP3PlayerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoxMP3PlayerService.class),
				service.get().onBind(new Intent(app, BoxMP3PlayerService.class)));
	}

	/** Hands each startService of the app on to the service. */
	static void deliverStarts() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			service.withIntent(i).startCommand(0, 1);
		}
	}

	static ActivityController<BoxMP3Player> launch(Intent intent) {
		ActivityController<BoxMP3Player> c = Robolectric.buildActivity(BoxMP3Player.class, intent).setup();
		deliverStarts();
		return c;
	}

	/** Chooses "Choose songs" from the player's main menu and opens the tab with this button. */
	static ListView openChooser(BoxMP3Player app, int tab) {
		shadowOf(app).clickMenuItem(R.id.menu_main_choose);
		chooserRequest = shadowOf(app).getNextStartedActivityForResult();
		chooser = Robolectric.buildActivity(ChooseSongs.class, chooserRequest.intent).setup().get();
		chooser.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) chooser.findViewById(R.id.lista);
	}

	/** Opens Folders and taps the Music folder of the root. */
	static ListView openMusicFolder(BoxMP3Player app) throws InterruptedException {
		ListView lv = openChooser(app, R.id.ch_folders);
		waitFor(() -> rows(lv, R.id.testo).contains("Music"));
		shadowOf(lv).performItemClick(rows(lv, R.id.testo).indexOf("Music"));
		return lv;
	}

	/** Hands the chooser's result back to the player, as Android does when it finishes. */
	static void chosen(BoxMP3Player app) throws InterruptedException {
		waitFor(() -> chooser.isFinishing());
		shadowOf(app).receiveResult(chooserRequest.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while the AsyncTasks work. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!cond.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** Chooses the options menu item with this title, as a person would. */
	static void menu(Activity a, String title) {
		RoboMenu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getTitle().toString().equals(title)) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Long-presses row pos of the list and chooses the context menu item with this title. */
	static void contextMenu(ListView lv, int pos, String title) {
		lv.showContextMenuForChild(lv.getChildAt(pos));
		shadowOf(Looper.getMainLooper()).idle();
		dialogItem(title);
	}

	/** Taps the item of the shown dialog's list with this text. */
	static void dialogItem(String text) {
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < d.getAdapter().getCount(); i++) {
			if (String.valueOf(d.getAdapter().getItem(i)).equals(text)) {
				d.clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** Types into the shown dialog's text field, if any, and presses its positive button. */
	static void dialogOk(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the list's rows, as shown. */
	static List<String> rows(ListView lv, int textId) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			l.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString());
		}
		return l;
	}

	/** An mp3 of the given seconds at 128 kbps under external storage: a frame header, then silence. */
	static String mp3(String name, int seconds) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		byte[] b = new byte[seconds * 16000];
		b[0] = (byte) 0xff; b[1] = (byte) 0xfb; b[2] = (byte) 0x90;
		try (FileOutputStream fos = new FileOutputStream(f)) {
			fos.write(b);
		}
		return f.getAbsolutePath();
	}
}
