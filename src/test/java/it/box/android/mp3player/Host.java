package it.box.android.mp3player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import host.MediaStoreProvider;
import host.Mp3MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part under Robolectric, as Android would do it: the media provider and the media
 * info of stubs/, BoxMP3PlayerService created for the app's bind and started by its startService.
 */
class Host {
	static ServiceController<BoxMP3PlayerService> service;

	static void setUp() {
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
