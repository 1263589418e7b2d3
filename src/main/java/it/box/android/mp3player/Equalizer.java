/*
 * Lets the user switch an audio Equalizer on or off for the session id passed in the intent and
 * set up to six band levels, saving each choice in the properties file the intent names. onCreate
 * obtains the effect from BoxMP3PlayerTools, sizes the seek bars from its band range and applies
 * the saved on/off state. enable and disable switch the effect and the controls, onProgressChanged
 * writes each bar to the effect and the file, and presets applies a built-in preset and reloads
 * the bars. Several effect calls retry once with a newly obtained equalizer before closing the
 * screen.
 */
package it.box.android.mp3player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.box.android.util.PropsUtil;

import java.lang.reflect.Field;

@TargetApi(9)
public class Equalizer extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	
	private final static String APP = "BOXMP3PLAYER-EQUALIZER";
	
	/**
	 * Divisor between the effect's band levels, in millibels, and the units shown and saved here:
	 * a level of 1500 is shown and stored as 12.
	 */
	public final static int EQ_DIV = 125;
	private String sPathProps = null;
	/**
	 * Audio session id of the player; 0 when the intent carries none.
	 */
	private int iMPASID = 0;
	private int iMin, iMax;
	private android.media.audiofx.Equalizer Eq = null;
	private final static String RB_NO = "no";
	private final static String RB_YES = "yes";
	
	private RadioButton rbNo, rbYes;
	private SeekBar sbE1, sbE2, sbE3, sbE4, sbE5, sbE6;
	private TextView txtE1, txtE2, txtE3, txtE4, txtE5, txtE6;
	private TextView txtVolMeno, txtVolPiu;
	private Button bPresets;
	
	/**
	 * True only between a successful enable and the next disable; while false, onProgressChanged
	 * ignores bar moves.
	 */
	private boolean enabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.equalizer);
		
		Intent i = getIntent();
		sPathProps = i.getStringExtra("FILE_PROPS");
		
		iMPASID = i.getIntExtra("MP_ASID", 0);
		
		Log.d(APP, "path props: " + sPathProps + " mpasid:" + iMPASID);
		
		Eq = (android.media.audiofx.Equalizer) BoxMP3PlayerTools
				.getEqualizer(this, iMPASID);
		// Without an effect the screen closes after a one-second pause, and no controls are wired.
		if (Eq == null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					
					finish();
				}
			});
			t.start();
		} else {
			try {
				// Bars run from 0 to iMax + |iMin|; for a range of -1500..1500 that is -12..12, so
				// each bar's maximum is 24.
				iMin = Eq.getBandLevelRange()[0] / EQ_DIV;
				iMax = Eq.getBandLevelRange()[1] / EQ_DIV;
				
				Log.d(APP, "Eq min:" + iMin + " max:" + iMax);
			} catch (Exception e) {
				Log.e(APP, "Err band " + e.toString());
				Toast
						.makeText(this,
								getString(R.string.msg_eq_err1) + " "
										+ e.toString(), Toast.LENGTH_LONG)
						.show();
				finish();
				return;
			}
			
			rbNo = (RadioButton) findViewById(R.id.e_no);
			rbNo.setOnClickListener(this);
			rbNo.setTag(RB_NO);
			
			rbYes = (RadioButton) findViewById(R.id.e_yes);
			rbYes.setOnClickListener(this);
			rbYes.setTag(RB_YES);

			sbE1 = (SeekBar) findViewById(R.id.e_bar1);
			sbE2 = (SeekBar) findViewById(R.id.e_bar2);
			sbE3 = (SeekBar) findViewById(R.id.e_bar3);
			sbE4 = (SeekBar) findViewById(R.id.e_bar4);
			sbE5 = (SeekBar) findViewById(R.id.e_bar5);
			sbE6 = (SeekBar) findViewById(R.id.e_bar6);

			txtE1 = (TextView) findViewById(R.id.e_tbar1);
			txtE2 = (TextView) findViewById(R.id.e_tbar2);
			txtE3 = (TextView) findViewById(R.id.e_tbar3);
			txtE4 = (TextView) findViewById(R.id.e_tbar4);
			txtE5 = (TextView) findViewById(R.id.e_tbar5);
			txtE6 = (TextView) findViewById(R.id.e_tbar6);
			
			sbE1.setMax(iMax + Math.abs(iMin));
			sbE2.setMax(iMax + Math.abs(iMin));
			sbE3.setMax(iMax + Math.abs(iMin));
			sbE4.setMax(iMax + Math.abs(iMin));
			sbE5.setMax(iMax + Math.abs(iMin));
			sbE6.setMax(iMax + Math.abs(iMin));
			
			sbE1.setTag("1");
			sbE2.setTag("2");
			sbE3.setTag("3");
			sbE4.setTag("4");
			sbE5.setTag("5");
			sbE6.setTag("6");
			
			sbE1.setOnSeekBarChangeListener(this);
			sbE2.setOnSeekBarChangeListener(this);
			sbE3.setOnSeekBarChangeListener(this);
			sbE4.setOnSeekBarChangeListener(this);
			sbE5.setOnSeekBarChangeListener(this);
			sbE6.setOnSeekBarChangeListener(this);

			txtVolMeno = (TextView) findViewById(R.id.e_lvolmeno);
			txtVolMeno.setText(String.valueOf(iMin));
			txtVolPiu = (TextView) findViewById(R.id.e_lvolpiu);
			txtVolPiu.setText(String.valueOf(iMax));
			
			bPresets = (Button) findViewById(R.id.e_presets);
			bPresets.setTag("presets");
			bPresets.setOnClickListener(this);
			
			// The saved flag picks the radio button; this path calls enable without the band-count
			// check that onClick applies.
			if (PropsUtil.getPropBoolean(sPathProps,
					"equalizer")) {
				rbYes.setChecked(true);
				enable();
			} else {
				rbNo.setChecked(true);
				disable();
			}
		}
	}
	
	public void onClick(View v) {
		if (Eq != null) {
			// Buttons are told apart by the tags set in onCreate.
			if (v.getTag().equals(RB_NO)) {
				disable();
			} else if (v.getTag().equals(RB_YES)) {
				Log.d(APP, "EQ bands:" + Eq.getNumberOfBands());
				// Five bars are required, so a device with fewer bands closes the screen instead
				// of enabling.
				if (Eq.getNumberOfBands() < 5) {
					Log.e(APP, getString(R.string.msg_eq_err_bands));
					Toast.makeText(this,
							getString(R.string.msg_eq_err_bands),
							Toast.LENGTH_SHORT).show();
					
					finish();
				} else {
					enable();
				}
			} else if (v.getTag().equals("presets")) {
				presets();
			}
		}
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (enabled) {
			// Saves the level in display units under eqN, where N is the bar's tag.
			PropsUtil.setProp(sPathProps, "eq"
					+ seekBar.getTag(), iMin + progress);
			
			// Tags 1..6 map to band indexes 0..5; with iMin -12, progress 15 gives 3 units and a
			// level of 375 millibels.
			short band = (short) (Integer.parseInt((String) seekBar.getTag()) - 1);
			short level = (short) ((iMin + progress) * EQ_DIV);
			Log.d(APP, "Eq set band:" + band + " level:" + level);
			try {
				Eq.setBandLevel(band, level);
			} catch (Exception e) {
				// The effect is released, obtained again, re-enabled and the write retried once; a
				// second failure disables the controls and closes the screen.
				Log.w(APP, "Retry get Equalizer!");
				
				BoxMP3PlayerTools.releaseEqualizer();
				Eq = (android.media.audiofx.Equalizer) BoxMP3PlayerTools
						.getEqualizer(this, iMPASID);
				
				try {
					Eq.setEnabled(true);
					
					Eq.setBandLevel(band, level);
				} catch (Exception e2) {
					String msg = "Error set band Equalizer! " + e2.toString();
					Log.e(APP, msg);
					
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					
					disable();
					
					finish();
				}
			}

			// the label field is looked up by name from the seek bar tag
			try {
				// Renaming the txtE fields or changing the tags stops label updates, and the
				// failure is only logged.
				Field f = getClass().getDeclaredField("txtE" + seekBar.getTag());
				f.setAccessible(true);
				TextView testo = (TextView) f.get(this);
				testo.setText(String.valueOf(iMin + progress));
			} catch (Exception e) {
				Log.e(APP, "Error set text progress bar " + seekBar.getTag()
						+ " exc:" + e.toString());
			}
		}
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	private void enable() {
		try {
			Eq.setEnabled(true);
		} catch (Exception e) {
			Log.w(APP, "Retry get Equalizer!");
			
			BoxMP3PlayerTools.releaseEqualizer();
			Eq = (android.media.audiofx.Equalizer) BoxMP3PlayerTools
					.getEqualizer(this, iMPASID);
			
			try {
				Eq.setEnabled(true);
			} catch (Exception e2) {
				String msg = "Error enabling Equalizer! " + e2.toString();
				Log.e(APP, msg);
				
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				
				finish();
				
				return;
			}
		}
		
		short bands = Eq.getNumberOfBands();
		
		sbE1.setEnabled(true);
		sbE2.setEnabled(true);
		sbE3.setEnabled(true);
		sbE4.setEnabled(true);
		sbE5.setEnabled(true);
		// Bar six is usable only when the effect reports more than five bands.
		if (bands > 5)
			sbE6.setEnabled(true);
		else
			sbE6.setEnabled(false);
		bPresets.setEnabled(true);
		
		// With no saved eq1, the current band levels are saved first; this is also how a preset
		// chosen in presets becomes the saved levels, since that dialog deletes the keys.
		String test = PropsUtil.getProp(sPathProps, "eq1");
		if (test == null || test.length() == 0) {
			try {
				PropsUtil.setProp(sPathProps, "eq1", Eq
						.getBandLevel((short) 0)
						/ EQ_DIV);
				PropsUtil.setProp(sPathProps, "eq2", Eq
						.getBandLevel((short) 1)
						/ EQ_DIV);
				PropsUtil.setProp(sPathProps, "eq3", Eq
						.getBandLevel((short) 2)
						/ EQ_DIV);
				PropsUtil.setProp(sPathProps, "eq4", Eq
						.getBandLevel((short) 3)
						/ EQ_DIV);
				PropsUtil.setProp(sPathProps, "eq5", Eq
						.getBandLevel((short) 4)
						/ EQ_DIV);
				
				if (bands > 5) {
					PropsUtil.setProp(sPathProps, "eq6", Eq.getBandLevel((short) 5)
							/ EQ_DIV);
				}
			} catch (Exception e) {
				// Any failure while reading bands switches the effect off, releases it and closes
				// the screen.
				Eq.setEnabled(false);
				BoxMP3PlayerTools.releaseEqualizer();
				
				String msg = "Error enabling Equalizer! " + e.toString();
				Log.e(APP, msg);
				
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				
				finish();
				
				return;
			}
		}

		PropsUtil.setProp(sPathProps, "equalizer",
				true);
		
		// Set before the bars are restored, so each setProgress that changes a value goes through
		// onProgressChanged and pushes the saved level back into the effect.
		enabled = true;
		
		// Progress is the saved value plus |iMin|, the reverse of iMin + progress when iMin is
		// zero or negative: a saved 3 with iMin -12 gives progress 15.
		sbE1.setProgress(PropsUtil.getPropInt(sPathProps, "eq1")
				+ Math.abs(iMin));
		sbE2.setProgress(PropsUtil.getPropInt(sPathProps, "eq2")
				+ Math.abs(iMin));
		sbE3.setProgress(PropsUtil.getPropInt(sPathProps, "eq3")
				+ Math.abs(iMin));
		sbE4.setProgress(PropsUtil.getPropInt(sPathProps, "eq4")
				+ Math.abs(iMin));
		sbE5.setProgress(PropsUtil.getPropInt(sPathProps, "eq5")
				+ Math.abs(iMin));
		
		if (bands > 5) {
			sbE6.setProgress(PropsUtil.getPropInt(sPathProps, "eq6")
					+ Math.abs(iMin));
		}
	}
	
	private void disable() {
		// With no effect only the saved flag and the enabled field change; the controls are left
		// as they are.
		if (Eq == null) {
			PropsUtil.setProp(sPathProps, "equalizer",
					false);
			
			enabled = false;
		} else {
			Eq.setEnabled(false);
			
			sbE1.setEnabled(false);
			sbE2.setEnabled(false);
			sbE3.setEnabled(false);
			sbE4.setEnabled(false);
			sbE5.setEnabled(false);
			sbE6.setEnabled(false);
			bPresets.setEnabled(false);
			
			PropsUtil.setProp(sPathProps, "equalizer",
					false);
			
			enabled = false;
		}
	}
	
	private void presets() {
		if (Eq != null) {
			short preset = 0;
			try {
				// Number of built-in presets; it stays 0 if the retry below also fails, which
				// leads to the no-presets message.
				preset = Eq.getNumberOfPresets();
			} catch (Exception e1) {
				Log.w(APP, "Retry get Equalizer!");
				
				BoxMP3PlayerTools.releaseEqualizer();
				Eq = (android.media.audiofx.Equalizer) BoxMP3PlayerTools
						.getEqualizer(this, iMPASID);
				
				try {
					Eq.setEnabled(true);
					preset = Eq.getNumberOfPresets();
				} catch (Exception e2) {
					String msg = "Error get presets Equalizer! " + e2.toString();
					Log.e(APP, msg);
					
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					
					finish();
				}
			}
			
			Log.d(APP, "presets:" + preset);

			if (preset > 0) {
				AlertDialog.Builder bMessaggio = new AlertDialog.Builder(this);
				bMessaggio.setTitle("Choose preset");
				
				final CharSequence[] items = new CharSequence[preset];
				for (int p = 0; p < preset; p++) {
					items[p] = Eq.getPresetName((short) p);
				}
				
				bMessaggio.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								Log.d(APP, "preset: " + item);
								
								// Removing the saved levels makes the following enable reread them
								// from the effect, so the bars and the file follow the preset.
								PropsUtil.deleteProp(sPathProps, "eq1");
								PropsUtil.deleteProp(sPathProps, "eq2");
								PropsUtil.deleteProp(sPathProps, "eq3");
								PropsUtil.deleteProp(sPathProps, "eq4");
								PropsUtil.deleteProp(sPathProps, "eq5");
								PropsUtil.deleteProp(sPathProps, "eq6");
								try {
									Eq.usePreset((short) item);
								} catch (RuntimeException e) {
									Log
											.e(APP,
													getString(R.string.msg_eq_err_presets2)
															+ " "
															+ e.toString());
									
									Toast
											.makeText(
													Equalizer.this,
													getString(R.string.msg_eq_err_presets2),
													Toast.LENGTH_LONG).show();
								}
								enable();
							}
						});
				
				AlertDialog ad = bMessaggio.create();
				ad.show();
			} else {
				Toast.makeText(this, getString(R.string.msg_eq_err_presets),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
