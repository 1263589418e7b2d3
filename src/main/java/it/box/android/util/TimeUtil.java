package it.box.android.util;

public class TimeUtil {
	
	/**
	 * Restituisce l'orario formattato
	 * @param mills
	 * @return
	 */
	public static String getTime(long mills){
		long secs=mills/1000;
		
		long mins=secs/60;
		long rest=secs%60;
		
		// Minutes are not wrapped into hours: 3725000 ms gives "62:05".
		return mins+":"+(rest<10?"0"+rest:""+rest);
		
	}
	
	/**
	 * Restituisce i minuti
	 * @param mills
	 * @return
	 */
	public static String getMinutes(long mills){
		return String.valueOf(mills/1000/60);
		
	}
	
	/**
	 * Restituisce i secondi
	 * @param mills
	 * @return
	 */
	public static String getSeconds(long mills){
		return String.valueOf(mills/1000%60);		
	}
		
	
	/**
	 * Restituisce l'orario formattato
	 * @param mills
	 * @return
	 */
	public static String getTimeWithMillis(long mills){
		long mils=mills%1000;
		
		long secs=mills/1000;
		long mins=secs/60;
		long rest=secs%60;
		
		// Milliseconds take three digits: 61005 ms gives "1:01.005".
		return mins+":"+(rest<10?"0"+rest:""+rest)+"."+(mils<10?"00":mils<100?"0":"")+mils;
		
	}

}
