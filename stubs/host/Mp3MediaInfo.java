// Stand-in for the media decoder behind Robolectric's MediaPlayer: a file's duration comes from
// the bitrate of its first MPEG audio frame header and its size. A file with no such header, or
// no file at all, has no media info, so setting it as a data source fails.
package host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class Mp3MediaInfo implements ShadowMediaPlayer.MediaInfoProvider {

	private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	public static void register() {
		ShadowMediaPlayer.setMediaInfoProvider(new Mp3MediaInfo());
	}

	@Override
	public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
		File f;
		try {
			Field path = DataSource.class.getDeclaredField("dataSource");
			path.setAccessible(true);
			f = new File((String) path.get(dataSource));
		} catch (ReflectiveOperationException e) {
			return null;
		}
		int ms = f.isFile() ? durationMs(f) : -1;
		return ms <= 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
	}

	/** Duration in ms of a Layer III file, or -1 without a valid frame header. */
	static int durationMs(File f) {
		byte[] b;
		try {
			b = Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			return -1;
		}
		for (int i = 0; i + 3 < b.length; i++) {
			int h1 = b[i + 1] & 0xff, h2 = b[i + 2] & 0xff;
			int version = (h1 >> 3) & 3, layer = (h1 >> 1) & 3, rate = h2 >> 4, freq = (h2 >> 2) & 3;
			if ((b[i] & 0xff) == 0xff && (h1 & 0xe0) == 0xe0 && version != 1 && layer == 1
					&& rate != 0 && rate != 15 && freq != 3) {
				int kbps = version == 3 ? KBPS_V1[rate] : KBPS_V2[rate];
				return (int) ((long) (b.length - i) * 8 / kbps);
			}
		}
		return -1;
	}
}
