/*
 * Keeps one Properties object per file path in a static cache and rereads the file only when its
 * last-modified time differs from the time recorded at the last load. The typed getters parse
 * values fetched through getProp(String). The setters change the cached object and, while
 * WRITE_ALWAYS is true, store it back to disk at once. The two tables share the path string as
 * their key.
 */
package it.box.android.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

public class PropsUtil {

	private final static String APP = "PROPSUTIL";

	/**
	 * When false, setProp and deleteProp change only the cached copy, and the change reaches disk
	 * only after a call to writeProps.
	 */
	public static boolean WRITE_ALWAYS=true;
	
	private static Hashtable<String, Properties> props = new Hashtable<String, Properties>();
	/**
	 * Holds the file's lastModified value from the moment it was read, which lets getProp tell
	 * whether the cached copy is stale.
	 */
	private static Hashtable<String, Long> propsModified = new Hashtable<String, Long>();

	/**
	 * Restituisce il valore del parametro nel file di configurazione
	 * 
	 * @param file
	 * @param par
	 * @return
	 */
	public static boolean getPropBoolean(String file, String par) {
		String s = getProp(file, par);
		if (s == null)
			return false;
		// Only "true", in any letter case, gives true; "yes" or "1" give false.
		return Boolean.parseBoolean(s);
	}

	public static int getPropInt(String file, String par) {
		// Stays -1 for a missing, empty or non-numeric value, so "abc" and a stored "-1" both
		// return -1.
		int ret=-1;
		String s = getProp(file, par);
		if (s == null || s.length()==0)
			return ret;
		
		try {
			ret=Integer.parseInt(s);
		} catch (NumberFormatException e) {

		}
		return ret;
		
	}

	public static String getProp(String file, String par) {
		Properties p = getProp(file);
		if (p != null && par != null) {
			return p.getProperty(par);
		}
		return null;
	}

	/**
	 * Ritorna le properties
	 * 
	 * @return
	 */
	public static synchronized Properties getProp(String sFile) {
		Properties p = null;
		if (sFile != null) {
			File file = new File(sFile);

			// A path with no file on disk still returns what setProp cached, or null if nothing
			// was cached.
			if (!file.exists()) {
				p = props.get(sFile);
			} else {
				Long l = propsModified.get(sFile);
				if (l != null && l == file.lastModified()) {
					p = props.get(sFile);
				} else {
					// Il file è stato modificato rileggo le proprietà
					try {
						FileInputStream fis = new FileInputStream(file);
						Properties loaded = new Properties();
						try {
							// If loading fails, the error is logged and the partly filled object
							// is cached anyway.
							loaded.load(fis);
						} catch (Exception e) {
							Log.e(APP, "Errore caricamento properties "
									+ e.toString());
						}
						fis.close();
						// Aggiungo le properties ed aggiorno l'ultima data di
						// accesso al file
						props.put(sFile, loaded);
						propsModified.put(sFile, file.lastModified());
						p = loaded;
					} catch (IOException e) {

					}
				}
			}
		}

		return p;
	}

	public static synchronized boolean setProp(String sFile, String par,
			String val) {
		boolean ret = false;

		// The fresh object is registered so that writeProps can find it through getProp before the
		// file exists.
		Properties p = getProp(sFile);
		if (p == null) {
			p = new Properties();
			props.put(sFile, p);
		}

		p.put(par, val);
		if (WRITE_ALWAYS){
			ret=writeProps(sFile);
		}else
			ret=true;
		return ret;
	}

	public static boolean setProp(String sFile, String par, boolean val) {
		return setProp(sFile, par, Boolean.toString(val));

	}

	public static boolean setProp(String sFile, String par, int val) {
		return setProp(sFile, par, Integer.toString(val));
	}

	public static synchronized boolean writeProps(String sFile) {
		boolean ret = false;

		Properties p = getProp(sFile);
		if (p == null) {
			// Non ci sono proprietà
			Log.d(APP, "Nessuna proprieta da scrivere " + sFile);
		} else {
			// Salvo il nuovo valore sul file di configurazione
			try {
				File f = new File(sFile);
				if (!f.exists()) {
					File parent = f.getParentFile();
					if (parent != null && !parent.exists()) {
						// creo la directory del file se non esiste
						parent.mkdirs();
					}
					// Parent directories are created first, since creating the file fails without
					// them.
					f.createNewFile();
				}
				try (FileOutputStream fos=new FileOutputStream(f)) {
					p.store(fos, null);
					fos.flush();
					fos.close();
				}
				ret = true;
			} catch (IOException e) {
				Log.e(APP, "Errore salvataggio property file " + sFile
						+ " props:" + p.toString() + " exc:" + e.toString());

			}
		}
		return ret;

	}

	/**
	 * Cancella la proprietà dal file
	 * 
	 * @param prop
	 * @param sFile
	 * @return
	 */
	public static boolean deleteProp(String sFile, String prop) {
		boolean ret = false;
		Properties p = getProp(sFile);
		// An absent key returns false and writes nothing.
		if (p != null && p.containsKey(prop)) {
			Object o = p.remove(prop);
			if (o != null) {
				if (WRITE_ALWAYS)
					ret = writeProps(sFile);
				else
					ret=true;
				
			}
		}
		
		return ret;
	}

	/**
	 * Cancella il file di proprieta
	 * 
	 * @param sFile
	 * @return
	 */
	public static boolean deleteProps(String sFile) {
		File f = new File(sFile);
		if (f.exists())
			f.delete();

		// Both cache entries are dropped, so a later getProp on the now-missing file returns null.
		propsModified.remove(sFile);
        Object o= props.remove(sFile);
        if (o!=null)
        	return true;
        else
        	return false;
	}
}
