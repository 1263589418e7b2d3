package it.box.android.util;

/* (non-Javadoc)
 * Classe con i metodi relativi ai numeri
 *
 */
public class NumUtil {
	/**
	 * Converte una String in numero<br>
	 * Ritorna zero per qualsiasi errore di conversione
	 * @param s
	 * @return 0 anche per valori non numerici
	 */
	public static int getInt(String s) {
		int ret = 0;
		if(s==null || s.trim().length()==0) return ret;
		try {
			// Only the empty check trims, so " 5" parses as 0, and so does any overflow.
			ret = Integer.parseInt(s);
		} catch(NumberFormatException e) {
		}
		return ret;
	}
}
