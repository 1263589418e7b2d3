package it.box.android.util;

import android.util.Log;

public class ThreadUtil {

	public static String APP=ThreadUtil.class.toString();

	public static void sleep(int sec) {
		try {
			// Above 2147483 seconds the int product overflows.
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e) {
			// The stop request stays for the caller to see.
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * aspetta un certo numero di millisecondi
	 * 
	 * @param milliseconds
	 */
	public static void sleepMs(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * Blocca il thread
	 * 
	 * @param th
	 *            thread
	 * @param forceClose
	 *            force
	 * @param attend
	 *            aspetta prima di killare il thread
	 * @return
	 */
	public static boolean isClosed(Thread th, boolean forceClose, boolean attend) {
		// A null thread counts as closed.
		boolean ret = true;

		try {
			if (th != null) {
				int count = 30;

				// Se utilizzato il parametro attend metto in attesa fino a
				// quando il thread non termina o al massimo per 30 tentativi

				if (attend) {
					// Waits at most 30 × 50 ms, about 1.5 s.
					while (th.isAlive() && count > 0) {
						count--;
						ThreadUtil.sleepMs(50);
					}
				}

				if ((forceClose || !attend) && th.isAlive()) {
					// Thread killing
					Log.d(APP, "Killo " + th.getName());
					// interrupt only asks the thread to stop; it ends only if it reacts.
					th.interrupt();
				}

				if (th.isAlive() && forceClose) {
					// Attendo 100 millisecondi
					count = 10;
					// Extra wait of at most 10 × 10 ms = 100 ms.
					while (th.isAlive() && count > 0) {
						count--;
						ThreadUtil.sleepMs(10);
					}
				}
				Log.d(APP,"Thread "+th.getName()+" is closed? "+ !th.isAlive());
				ret=!th.isAlive();
			}
		} catch (Exception e) {
			Log.e(APP, "Errore ThreadUtil.isClosed exc:" + e.toString());
			ret=false;
		}

		return ret;
	}
}
