package it.box.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour picker: a swatch of the colour over a red, a green and a blue bar, with OK and Cancel.
 * The views are built in code, as InputBox2 does.
 */
public class AmbilWarnaDialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);
		void onCancel(AmbilWarnaDialog dialog);
	}

	private final AlertDialog dialog;
	private final View swatch;
	private final SeekBar[] bars = new SeekBar[3];

	public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(10, 10, 10, 10);
		swatch = new View(context);
		ll.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80));
		String[] names = {"Red", "Green", "Blue"};
		int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 0; i < 3; i++) {
			TextView tv = new TextView(context);
			tv.setText(names[i]);
			ll.addView(tv);
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(rgb[i]);
			bars[i].setOnSeekBarChangeListener(this);
			ll.addView(bars[i]);
		}
		swatch.setBackgroundColor(getColor());

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(ll);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				listener.onOk(AmbilWarnaDialog.this, getColor());
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				listener.onCancel(AmbilWarnaDialog.this);
			}
		});
		dialog = builder.create();
	}

	private int getColor() {
		return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
	}

	public void show() {
		dialog.show();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		swatch.setBackgroundColor(getColor());
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
