package it.box.android.util;

public class FileUtil {
	/**
	 * Ricava il nome del file segnalato, in base al suo path completo
	 * @param path
	 * @return
	 */
	public static String getFileName(String path) {
		String ret = "";
		if(path==null) return ret;
		ret = path.trim(); if(ret.length()==0) return ret="";
		int pos = ret.lastIndexOf("/");
		int otherPos = ret.lastIndexOf("\\"); if(otherPos>pos)pos=otherPos;
		// A separator at index 0 goes too, so "/a.mp3" yields "a".
		if(pos>=0) ret = ret.substring(pos+1);
		// Only the last extension is removed: "x.tar.gz" gives "x.tar". A leading dot, as in
		// ".cfg", is kept.
		pos = ret.lastIndexOf("."); if(pos>0) ret = ret.substring(0,pos);
		return  ret;
	}
	/**
	 * Ritorna l'ultimo elemento del path indicato (la parte dopo l'ultimo separatore)
	 */
	public static String getDirName(String path) {
		String ret="";
		if(path==null || path.length()==0) return ret;
		ret = path;
		int pos = path.lastIndexOf("\\");
		int otherPos = path.lastIndexOf("/"); if(otherPos>pos)pos=otherPos;
		if(pos>=0) ret = path.substring(pos+1);
		return ret;
	}
	/**
	 * Ritorna true se il path è l'indicazione di un file mp3
	 * (se finisce con .mp3)
	 */
	public static boolean isMP3(String path) {
		// The length must exceed 4, so ".mp3" alone is false.
		return (path!=null && path.length()>4 && path.substring(path.length()-4).equalsIgnoreCase(".mp3") 
				);
	}
}
