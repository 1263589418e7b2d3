package it.box.android.mp3player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;

/**
 * The start: the phone's external storage is target/phone, kept between runs; the mp3 files of
 * the folder -Dmp3.dir are copied into its Music folder, BoxMP3Player starts, and each step of
 * -Dmp3.do (choose:NAME, play, next, prev, tap:N, wait:SECONDS, end) is done on the screen, printed
 * after each. choose:NAME chooses "Choose songs" from the menu and, on Folders, Music and then the
 * song NAME (the file's name without ".mp3").
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		File phone = new File("target/phone").getAbsoluteFile();
		phone.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
		String dir = System.getProperty("mp3.dir", "");
		File[] mp3s = dir.isEmpty() ? null : new File(dir).listFiles();
		if (mp3s != null) {
			new File(phone, "Music").mkdirs();
			for (File f : mp3s) {
				if (f.getName().toLowerCase().endsWith(".mp3")) {
					Files.copy(f.toPath(), Paths.get(phone.getPath(), "Music", f.getName()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Host.setUp();
		BoxMP3Player app = Host.launch(null).get();
		print(app, "start");
		for (String step : System.getProperty("mp3.do", "").split(",")) {
			if (step.isEmpty()) continue;
			String[] s = step.split(":");
			switch (s[0]) {
				case "choose": {
					ListView lv = Host.openMusicFolder(app);
					Host.waitFor(() -> Host.rows(lv, R.id.testo).contains(s[1]));
					shadowOf(lv).performItemClick(Host.rows(lv, R.id.testo).indexOf(s[1]));
					Host.chosen(app);
					break;
				}
				case "play": app.findViewById(R.id.main_play).performClick(); break;
				case "next": app.findViewById(R.id.main_next).performClick(); break;
				case "prev": app.findViewById(R.id.main_prev).performClick(); break;
				case "tap": shadowOf((ListView) app.findViewById(R.id.main_lista)).performItemClick(Integer.parseInt(s[1]) - 1); break;
				case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Integer.parseInt(s[1]))); break;
				case "end": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.MP.getDuration() - app.MP.getCurrentPosition() + 100)); break;
			}
			shadowOf(Looper.getMainLooper()).idle();
			print(app, step);
		}
	}

	private static void print(BoxMP3Player app, String step) {
		ListView lv = (ListView) app.findViewById(R.id.main_lista);
		StringBuilder sb = new StringBuilder("\n== " + step + " ==\ntitle: " + ((TextView) app.findViewById(R.id.main_titolo)).getText() + "\n");
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			HashMap<?, ?> row = (HashMap<?, ?>) lv.getAdapter().getItem(i);
			sb.append(i == app.mp3Corr ? " > " : "   ").append(i + 1).append(". ").append(row.get("titolo")).append("  ").append(row.get("durata")).append("\n");
		}
		sb.append("play button: ").append(((TextView) app.findViewById(R.id.main_play)).getText());
		sb.append(app.MP != null && app.MP.isPlaying() ? "  (playing " + app.MP.getCurrentPosition() / 1000 + " s)" : "");
		System.out.println(sb);
	}
}
