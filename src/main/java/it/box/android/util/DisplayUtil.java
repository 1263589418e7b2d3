package it.box.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utilita per la gestione del display
 *
 */
public class DisplayUtil {
	private static final String APPLOG = DisplayUtil.class.getName();
	
	public static boolean isTablet(Activity app) {
		//TODO: da implementare
		return false;
	}

	/**
	 * Ritorna true se il display è in modalità portrait
	 * @param act l'activity da analizzare
	 * @return true se è in modo portrait
	 */
	public static boolean isPortrait(Activity act) {
		int displayHeight = 0;
		int displayWidth = 0;
		Display display = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
 		Method mSize = null;
		try {
			// Display.getSize(Point) exists from API 13. When it is absent mSize stays null and the
			// older getters below are used.
			mSize = Display.class.getMethod("getSize", Point.class);
		} catch (NoSuchMethodException e) {
		}
		if (mSize != null) {
			Point p = new Point();
			try {
				mSize.invoke(display, p);
				displayHeight = p.y;
				displayWidth = p.x;
			} catch (InvocationTargetException e) {
				Log.w(APPLOG, "Unable to invoke method", e);
			} catch (IllegalAccessException e) {
				Log.w(APPLOG, "Unable to invoke method", e);
			}
		}
		// A height of zero means reflection was unavailable or failed.
		if (displayHeight == 0) {
			displayHeight = display.getHeight();
			displayWidth = display.getWidth();
		}
		Log.d(APPLOG, "Dim h:" + displayHeight + " w:" + displayWidth);
		// A square display counts as landscape.
		return (displayHeight > displayWidth);
	}
}
