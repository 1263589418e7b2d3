// Stand-in for the device's equalizer engine behind android.media.audiofx.Equalizer, which
// Robolectric lacks: five bands from -15 to +15 dB, each at 0 until set, and three presets that
// set the bands' levels when used. Registered as a shadow in robolectric.properties.
package host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;

/**
 * Answers reads of the band count, level range, default band level and presets from fixed values
 * instead of a device engine, and writing a preset also writes that preset's five band levels
 * through the parent shadow, so later band reads return them.
 */
@Implements(Equalizer.class)
public class EqualizerEngine extends ShadowAudioEffect {

	private static final String[] PRESETS = {"Normal", "Bass", "Treble"};
	private static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {600, 300, 0, 0, 0}, {0, 0, 0, 300, 600}};

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
		byte[] v;
		switch (p.getInt()) {
			case Equalizer.PARAM_NUM_BANDS:
				v = AudioEffect.shortToByteArray((short) 5);
				break;
			case Equalizer.PARAM_LEVEL_RANGE:
				v = AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500));
				break;
			case Equalizer.PARAM_BAND_LEVEL:
				v = AudioEffect.shortToByteArray((short) 0);
				break;
			case Equalizer.PARAM_GET_NUM_OF_PRESETS:
				v = AudioEffect.shortToByteArray((short) PRESETS.length);
				break;
			case Equalizer.PARAM_GET_PRESET_NAME:
				byte[] name = PRESETS[p.getInt()].getBytes();
				v = Arrays.copyOf(name, name.length + 1);
				break;
			default:
				return Optional.empty();
		}
		return Optional.of(ByteBuffer.wrap(v));
	}

	@Implementation
	@Override
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		int r = super.native_setParameter(psize, param, vsize, value);
		if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt() == Equalizer.PARAM_CURRENT_PRESET) {
			short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort();
			for (int band = 0; band < 5; band++) {
				byte[] key = AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL), AudioEffect.intToByteArray(band));
				super.native_setParameter(key.length, key, 2, AudioEffect.shortToByteArray(PRESET_LEVELS[preset][band]));
			}
		}
		return r;
	}
}
