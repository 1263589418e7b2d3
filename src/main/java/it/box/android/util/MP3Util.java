package it.box.android.util;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public final class MP3Util {
	
	private static String sLastFile = null;
	private static byte[] bufLastFile = null;
	
	private MP3Util() {}

	public static String getAvgBitRate( String pFile, int pDuration ) throws IOException {
		FileInputStream fis = new FileInputStream( pFile );
		int size = fis.available();
		fis.close();

		// kbit/s with 1024-bit kilobits, over the duration in ms. Example: 4,000,000 bytes over
		// 250,000 ms gives 32,000,000,000/1024 = 31,250,000, then /250,000 = 125.
		return String.valueOf( (size * 8L * 1000) / 1024 / pDuration );
	}
	public static String getAvgBitRate( String pFile )  throws IOException {
		// A MediaPlayer is prepared only to read the duration in milliseconds.
		MediaPlayer mp = new MediaPlayer();
		int duration;
		try {
			mp.reset();
			mp.setDataSource( pFile );
			mp.prepare();
			duration = mp.getDuration();
		} finally {
			mp.release();
		}

		return getAvgBitRate( pFile, duration);
	}
	/**
	 * Legge tag ID3 del file indicato
	 * se non la trova ritorna null
	 */
	public static MP3Info getID3(String pFile) throws IOException {
		MP3Info ret = null;
		// readFile returns 256 bytes, or an empty array for files shorter than 256, which skips
		// the tag.
		byte[] buff = readFile(pFile);		// legge gli ultimi 256 bytes del file
		if(buff.length>=128) {
			String id1 = new String(copyPart(buff, buff.length-128, buff.length), "ISO-8859-1");
			// ID3v1 is the final 128 bytes starting "TAG", in ISO-8859-1, one char a byte.
			if(id1.length()!=128||!id1.startsWith("TAG")) return null;	//si assicura che sia ancora per intero
			// MP3Info is a non-static inner class, so it needs an enclosing MP3Util instance.
			ret = new MP3Util().new MP3Info();
			ret.setTitolo(id1.substring(3,33).trim());
			ret.setArtista(id1.substring(33,63).trim());
			ret.setAlbum(id1.substring(63,93).trim());
			ret.setAnno(id1.substring(93,97).trim());
			ret.setCommenti(id1.substring(97,127).trim());
			// Genre is the raw final byte as a one-char string, not trimmed.
			ret.setGenere(id1.substring(127));
		}		
		return ret;
	}
	/**
	 * ritorna stringa con artista - titolo
	 */
	public static String getMp3Title(String pFile) {
		try {
			MP3Info i = getID3(pFile);
			// Artist and title must both be non-blank, otherwise null. An IOException also yields
			// null.
			if(i!=null&&i.getArtista()!=null&&i.getArtista().trim().length()>0&&i.getTitolo()!=null&&i.getTitolo().trim().length()>0) {
				
			} else return null;
			return i.getArtista() + " - " + i.getTitolo();
		} catch (IOException e) {
			return null;
		}
	}
	public static String infoToString(MP3Info mp3Info) {
		StringBuffer ret = new StringBuffer();
		if(mp3Info==null) return "";
		ret.append("Titolo:");ret.append(mp3Info.getTitolo());
		ret.append("\nArtista:");ret.append(mp3Info.getArtista());
		ret.append("\nAlbum:");ret.append(mp3Info.getAlbum());
		return ret.toString();
	}
	/**
	 * Ritorna la copertina del mp3 indicato
	 * @param pFile
	 * @return
	 * @throws IOException
	 */
	public static byte[] getMp3Cover( String pFile) throws IOException {
		byte[] ret = null;
	    FileInputStream fis = new FileInputStream( pFile );
	    if(fis.available()<10) {
	    	fis.close();
	    	return ret;
	    }
	    byte[] buf = new byte[10];
	    fis.read(buf);
	    String sHeader = new String(buf);
	    if(!sHeader.startsWith("ID3")) {		// non ho trovato 'ID3'
	    	fis.close();
	    	return ret;
	    }
	    // ID3v2 header bytes 6-9 hold a size made of the 7 low bits of each byte. Example: 00 00
	    // 02 01 gives 2*128+1 = 257.
	    String h1 = getBinaryPaddedStringFromByte(buf[6]);h1=h1.substring(1);
	    String h2 = getBinaryPaddedStringFromByte(buf[7]);h2=h2.substring(1);
	    String h3 = getBinaryPaddedStringFromByte(buf[8]);h3=h3.substring(1);
	    String h4 = getBinaryPaddedStringFromByte(buf[9]);h4=h4.substring(1);
	    String hNumber = h1 + h2 + h3 + h4;
	    int hLen = Integer.parseInt(hNumber, 2);
	    Log.d("BOX","header len:" + hLen + " bin>" + hNumber + "<");
	    String test = null;
	    try {
		    // At most hLen bytes are read, capped by what remains, so buf may be shorter than
		    // hLen.
		    buf = new byte[Math.min(hLen, Math.max(fis.available(), 0))];
		    fis.read(buf);
		    fis.close();
		    // One char a byte, so indices in test are offsets in buf.
		    test = new String(buf, "ISO-8859-1");
	    } catch(Exception e) {
	    	Log.d("BOX", "getMp3Cover errore grave " + e.toString());
	    	try {fis.close();}catch(Exception e2) {}
	    	return ret;
	    }
	    int iFound = -1;
	    boolean bAPIC = false;
	    // When only "PIC" is found, nothing is extracted and null is returned.
	    if(test.indexOf("APIC")>=0) {iFound=test.indexOf("APIC");bAPIC=true;}
	    else if(test.indexOf("PIC")>=0) iFound=test.indexOf("PIC");
	    if(iFound<0) Log.d("BOX", "getMp3Cover not found PIC");
	    else if(bAPIC){
	    	if(iFound+10>buf.length) {Log.e("BOX", "Errore MP3Util.getMp3Cover frame APIC incompleto");return ret;}
	    	// The frame size is the 4 full bytes after the 4-byte frame id. A set top bit
	    	// overflows int and is caught below. Data starts after the 10-byte frame header.
	    	h1 = getBinaryPaddedStringFromByte(buf[iFound+4]);
		    h2 = getBinaryPaddedStringFromByte(buf[iFound+5]);
		    h3 = getBinaryPaddedStringFromByte(buf[iFound+6]);
		    h4 = getBinaryPaddedStringFromByte(buf[iFound+7]);
		    String number = h1 + h2 + h3 + h4;
		    int apicLen = 0;
		    try {
			    apicLen = Integer.parseInt(number, 2);
		    } catch(NumberFormatException e) {
		    	Log.e("BOX","Errore MP3Util.getMp3Cover parseint " + number + " " + e.toString());
		    	return ret;
		    }
	    	Log.d("BOX","apic len:" + apicLen);
	    	// Covers larger than 512*1024 = 524,288 bytes are refused.
	    	if(apicLen>512*1024) { Log.w("BOX", "cover troppo grande!");return ret;}
	    	// copyPart zero-fills whatever part of the frame lies beyond buf.
	    	byte[] bufAPIC = copyPart(buf,iFound+10, iFound+10+apicLen);
	    	// Il Primo byte contiene il formato della codifica
	    	// ISO-8859-1 = 0
	    	// UTF-16 con BOM = 1
	    	// UTF-16 senza BOM = 2
	    	// UTF_8 = 3
	    	
	    	if(bufAPIC==null||bufAPIC.length==0) 
	    	{Log.e("BOX", "Errore MP3Util.getMp3Cover bufAPIC vuoto");return ret;}
	    	int index = 0;
			byte encodingFormat = bufAPIC[index];
	    	index++;

			String mimeType = "";
			// Frame data layout: encoding byte, zero-terminated MIME type, picture type byte,
			// zero-terminated description, then the image bytes.
			int stopMime=getNext00(bufAPIC,index);
			if(stopMime>index) 
				mimeType= new String(bufAPIC, index, stopMime-index);
			index = stopMime; index++;
			if(index>=bufAPIC.length)
			{Log.e("BOX", "Errore MP3Util.getMp3Cover bufAPIC incompleto");return ret;}
			
			byte pictureType = bufAPIC[index];
	    	index++;
	    	
			String description = "";
			// The description ends at a zero byte, or in UTF-16 (encoding 1 or 2) at two zero
			// bytes that start a character.
			int stopDesc=getNext00(bufAPIC,index);
			while((encodingFormat==1||encodingFormat==2) && stopDesc>=0
					&& ((stopDesc-index)%2!=0 || stopDesc+1>=bufAPIC.length || bufAPIC[stopDesc+1]!=0))
				stopDesc=getNext00(bufAPIC,stopDesc+1);
			if(stopDesc>index) 
				description= new String(bufAPIC, index, stopDesc-index);
			index = stopDesc; index++;
			if(encodingFormat==1||encodingFormat==2) index++;
			
			ret = copyPart(bufAPIC, index, bufAPIC.length);
	    } else {	 // TODO: da implementare xml non sono sicuro sia una jpg, console lo mette come png
	    	
	    }

	    return ret;
	}
	private static int unsignedByte(byte b) { return b&0xff;}
	private static String getBinaryPaddedStringFromByte(byte i) {
		String ret = Integer.toBinaryString(unsignedByte(i));
		// Left-pads to 8 binary digits: 5 becomes "00000101".
		return "00000000".substring(0, 8-ret.length()) + ret;
	}
	/**
	 * cerca il primo byte nullo nell'array a partire da start
	 * se non lo trova ritorna -1
	 */
	private static int getNext00(byte[] buff,int start) {
		for(int i=start;i<buff.length;i++)
			if(buff[i]==0) return i;
		return -1;
	}
	/**
	 * readFile <br>
	 * Legge gli ultimi 256 bytes del file.<br> 
	 * Se viene richiesto lo stesso file dell'ultima lettura ritorna i dati in cache<br> 
	 * @param pFile
	 * @return array byte con il contenuto del fine
	 * @throws IOException
	 */
	private static synchronized byte[] readFile(String pFile) throws IOException {
		byte[] buff = null;
		// Only one file is cached. Repeating the same path returns the same array without
		// re-reading. Short files are not cached.
		if(pFile.equals(sLastFile)) {
			Log.d("BOX","MP3Util readFile cache " + pFile);
			buff = bufLastFile;
			return buff;
		}
		Log.d("BOX","MP3Util readFile " + pFile);
	    FileInputStream fis = new FileInputStream( pFile );
	    if(fis.available()<256) {
	    	fis.close();
	    	return new byte[0];
	    }
	    buff = new byte[256];
		// available() is taken as the file length, so the skip lands on the last 256 bytes.
		fis.skip(fis.available()-256);
		fis.read(buff);
		fis.close();
		bufLastFile = buff;
		sLastFile = pFile;
		return buff;
	}
	
	/**
	 * Copia parte dell'array in uno nuovo a partire da start (incluso compreso) e term (escluso)
	 * se indicati dati fuoriu dimensione, completa con 0
	 */
	private static byte[] copyPart(byte[] buff,int starIncluso,int finoA) {
		// The result length is always finoA-starIncluso. Positions past the end of buff stay 0.
		byte[] ret = new byte[finoA-starIncluso];
		int idx=0;
		for(int i=starIncluso;i<finoA&&i<buff.length;i++)
			ret[idx++] = buff[i];
		return ret;
	}
	
	static public void main(String[] args) throws IOException {
		String file = "d:/tmp/prova2.mp3";
		System.out.println("ID1 >" + MP3Util.infoToString(MP3Util.getID3(file)) + "<");
		MP3Util.getMp3Cover(file);
	}
    public class MP3Info {
    	public String getTitolo() {
			return titolo;
		}
		public void setTitolo(String titolo) {
			this.titolo = titolo;
		}
		public String getArtista() {
			return artista;
		}
		public void setArtista(String artista) {
			this.artista = artista;
		}
		public String getAlbum() {
			return album;
		}
		public void setAlbum(String album) {
			this.album = album;
		}
		public String getAnno() {
			return anno;
		}
		public void setAnno(String anno) {
			this.anno = anno;
		}
		public String getCommenti() {
			return commenti;
		}
		public void setCommenti(String commenti) {
			this.commenti = commenti;
		}
		public String getGenere() {
			return genere;
		}
		public void setGenere(String genere) {
			this.genere = genere;
		}
		private String titolo;
		private String artista;
		private String album;
		private String anno;
		private String commenti;
		private String genere;
    }
}
