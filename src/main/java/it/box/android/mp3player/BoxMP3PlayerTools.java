/*
 * Keeps the helpers for a BoxMP3Player activity: it saves and loads the last playlist as a
 * serialized String array, registers an audio file as the default ringtone through MediaStore,
 * shows a volume dialog, and manages a single equalizer shared by the whole process. It also holds
 * listener and adapter inner classes that call back into the activity's pause, play, next,
 * previous and finish. The equalizer field is static, so every instance and the static methods
 * share it; getEqualizer builds it once and releaseEqualizer must run before a different audio
 * session can get a new one. The list adapter works on the caller's own list object, so its
 * removals change that list too.
 */
package it.box.android.mp3player;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.box.android.util.FileUtil;
import it.box.android.util.PropsUtil;
import it.box.android.util.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class BoxMP3PlayerTools 
{
	//Log
	private static final String APP = "BOXMP3PLAYER";
	
	//Generali
	private BoxMP3Player act = null; 
	/**
	 * Held as a plain Object and built lazily by getEqualizer; once it exists, calls with a
	 * different session ID still get the same one until releaseEqualizer sets it back to null.
	 */
	private static Object equalizer = null;	
		
	//Costruttore
	public BoxMP3PlayerTools(BoxMP3Player act)
	{
		this.act = act;		
	}
	
	//Scrive lista path nella last list dati nel file path
	public static synchronized boolean scriviLastList(String pPathFile, String[] pLista)
	{
		// Stays false only when an IOException is thrown; success means the whole array was
		// written and the file replaced.
		boolean ok = false;
		try {
			File file = new File(pPathFile);
			// Parent directories and an empty file are created first so that opening the output
			// stream cannot fail on a missing folder.
			if (!file.exists())
			{
				//Vedo se esiste la dir
				if (!file.getParentFile().exists()) 
				{
					file.getParentFile().mkdirs();
					Log.d(APP, "creata dir " + file.getParent());
				}
				file.createNewFile();
			}
	    	// Each call overwrites the file with exactly one serialized object, which is the
	    	// single object that leggiLastList reads back.
	    	try (FileOutputStream fos = new FileOutputStream(file);
	    			ObjectOutputStream oos= new ObjectOutputStream(fos)) {
	    		oos.writeObject(pLista);
	    		oos.flush();
	    		oos.close();
	    		fos.close();
	    	}
	    	ok = true;			
		} catch (IOException ioe)	{
			Log.e(APP, "Errore scrittura lista " + ioe.toString());
		}
		return ok;
	}
	protected boolean scriviLastList(String[] lista)
	{
		// The name is appended straight to sPathApp with no separator added, so sPathApp must
		// already end with one for the file to land inside that folder.
		return scriviLastList(act.sPathApp + "lastlist.obj", lista);
	}
	
	//Legge lista path nella last list dati nel file path
	public static synchronized String[] leggiLastList(String pPathFile)
	{
		// Stays null when the file does not exist or when reading throws one of the two caught
		// exceptions.
		String[] ret = null;
		try {
			File f = new File(pPathFile);
			if (f.exists()) 
			{
		    	try (FileInputStream fis = new FileInputStream(f);
		    			ObjectInputStream ois = new ObjectInputStream(fis)) {
					Object o = ois.readObject();
		    		ois.close();
		    		fis.close();
					// The cast assumes the stored object is a String[], as scriviLastList writes
					// it; any other type throws a ClassCastException, which neither catch block
					// handles.
					ret = (String[]) o;
		    	}
			}
		} catch (IOException ioe)	{
			Log.e(APP, "Errore lettura lista " + ioe.toString());
		} catch (ClassNotFoundException e) {
			Log.e(APP, "Errore classe non esistente " + e.toString());
		}
		return ret;		
	}
	protected String[] leggiLastList() 
	{
		return leggiLastList(act.sPathApp + "lastlist.obj");
	}
	
	//Setta un file mp3 come ringtone
	protected void settaRingtone(Context context, long duration, String sfile)
	{
		ContentResolver cr = context.getContentResolver();
		Uri oldUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		if (oldUri != null) Log.d(APP, "old ring:"+oldUri.toString());

		File file = new File(sfile);
		// MediaStore chooses the internal or external audio table from the path, and the same URI
		// is then used for the lookup, the update and the insert.
		Uri uri = android.provider.MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		Log.d(APP, "uri:" + uri.toString());
 		
		// Looks for rows whose stored DATA path equals this file's absolute path, returning only
		// their IDs.
		Cursor cursor = cr.query(uri, new String[] { MediaStore.MediaColumns._ID }, 
								MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getAbsolutePath() }, null);
	
		// Exactly one match updates that row in place; no match or several matches fall through to
		// inserting a new row.
		if (cursor != null && cursor.getCount() == 1) 
		{
            //A song exists
			cursor.moveToFirst();
			// The ID is read before the cursor is closed, because it is needed both for the update
			// filter and for building the ringtone URI.
			String id = cursor.getString(0);
			cursor.close();
			Log.d(APP, "id:" + id + " per " + file.getAbsolutePath());
            ContentValues values = new ContentValues();
         	values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        	values.put(MediaStore.Audio.Media.IS_ALARM, true);
        	int update = cr.update(uri, values, MediaStore.MediaColumns._ID + " = ?", new String[] { id });
         	if (update != 1) Toast.makeText(context, context.getString(R.string.msg_ringtone_err) + "\nError update data", Toast.LENGTH_SHORT).show();
         	else {
         		Log.d(APP, "Update song ok!");
         		// The ringtone URI is the table URI plus "/" plus the row ID, for example the
         		// table URI followed by "/42" for row 42.
         		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, Uri.parse(uri.toString() + "/" + id));
         		Uri newRing = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
         		Log.d(APP, "newRing:" + newRing.toString());
         		Toast.makeText(context, context.getString(R.string.msg_ringtone_ok), Toast.LENGTH_SHORT).show();
         	}
    	} 
		else 
		{
            //Add a new song
        	if (cursor != null) cursor.close();
        	// available() on a file stream reports the bytes left to read, which is the whole file
        	// here; it stays 0 for an empty file or when opening fails.
        	long size = 0; 
        	try {
        		FileInputStream fis = new FileInputStream(file); 
        		size = fis.available();
        		fis.close( );
        	} catch (IOException e) {/*dummy*/}
        	// Stops before touching MediaStore, so the default ringtone stays as it was.
        	if (size == 0) 
        	{
         		Toast.makeText(context, context.getString(R.string.msg_ringtone_err) + "\nFile input error", Toast.LENGTH_SHORT).show();
        		return;
        	}
            // The display name, title and artist are all the file name, and the duration is the
            // value passed in by the caller.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, FileUtil.getFileName(file.getAbsolutePath()));
            values.put(MediaStore.MediaColumns.SIZE, size);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.TITLE, FileUtil.getFileName(file.getAbsolutePath()));
            values.put(MediaStore.Audio.Media.ARTIST, FileUtil.getFileName(file.getAbsolutePath()));
            values.put(MediaStore.Audio.Media.ALBUM, "Box MP3 Player");
            values.put(MediaStore.Audio.Media.DURATION, duration);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri newUri;
         	try {
         		// A null result and an exception both end with a toast and return early, so the
         		// default ringtone is changed only after a row was actually inserted.
         		newUri = context.getContentResolver().insert(uri, values);
         		if (newUri == null) {
		     		Toast.makeText(context, context.getString(R.string.msg_ringtone_err) + "\nError insert file in content", Toast.LENGTH_SHORT).show();
		    		return;
            	}
         	} catch (Exception e) {
         		String msg = "Error set ringtone " + e.toString();
	     		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	     		return;
         	}
     		Log.d(APP, "newUri:" + newUri.toString());
     		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
     		Uri newRing = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
     		Log.d(APP, "uri:"+uri.toString() + " newUri:" + newUri.toString() + " newRing:" + newRing.toString());
		}
	}
	
	//Setta il volume di music
	protected void settaVolume()
	{
		final AudioManager audioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		// The seek bar runs from 0 to this stream maximum, so each step is one system volume step.
		final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final int curr = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.d(APP, "volume curr:" + curr + " max:" + max);
		
		final Dialog dialog = new Dialog(act);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		RelativeLayout rl = (RelativeLayout) act.getLayoutInflater().inflate(R.layout.volume, null);
		final TextView tv = (TextView) rl.findViewById(R.id.vol_label);
		// The label reads "current of max", for example "7 of 15".
		tv.setText(curr + " of " + max);
		final SeekBar sb = (SeekBar) rl.findViewById(R.id.vol_barra);
		// The listener is attached before setMax and setProgress, so those calls can fire
		// onProgressChanged, which only writes back the current volume.
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.d(APP, "Change volume:" + progress);
				tv.setText(progress + " of " + max);
				// Flag 0 changes the music volume without showing the system volume UI or playing
				// a sound.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
		sb.setMax(max);
		sb.setProgress(curr);
		Button bmeno = (Button) rl.findViewById(R.id.vol_meno);
		bmeno.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons move the bar one step and stay inside 0 to max; because they go
				// through setProgress, the listener updates both the label and the real volume.
				if (sb.getProgress() > 0) sb.setProgress(sb.getProgress() - 1);
			}
		});
		Button bok = (Button) rl.findViewById(R.id.vol_ok);
		bok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing keeps whatever volume was last set, since every change was already
				// applied as the bar moved.
				dialog.dismiss();
			}
		});
		Button bpiu = (Button) rl.findViewById(R.id.vol_piu);
		bpiu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sb.getProgress() < sb.getMax()) sb.setProgress(sb.getProgress() + 1);
			}
		});
		dialog.setContentView(rl);
		dialog.show();
	}	
	
	//Equalizer
	@TargetApi(9)
	public static Object getEqualizer(Context c, int audioSessionID)
	{		
		// Priority 0 is passed to the Equalizer; if construction throws, the field stays null, a
		// toast is shown and null is returned, so the next call tries again.
		if (equalizer == null)
		{
			try 
			{
				Log.d(APP, "create Equalizer");
				equalizer = new Equalizer(0, audioSessionID);
			} 
			catch (Exception e) 
			{
				String msg = "Error instantiate Equalizer! " + e.toString();
				Log.e(APP, msg);
				Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
			}
		}
		return equalizer;
	}
	
	@TargetApi(9)
	protected void startEqualizer() {
		// Runs only when the "equalizer" property is true; otherwise any existing equalizer is
		// left as it is.
		if (PropsUtil.getPropBoolean(act.sPathProps, "equalizer")) {
			try {
				// A null from getEqualizer makes the next line throw, and the catch below logs it,
				// so playback goes on without equalization.
				Equalizer eq = (Equalizer) getEqualizer(act, act.MP.getAudioSessionId());
		    	eq.setEnabled(true);
		    	// The stored values for bands 0 to 4 are multiplied by EQ_DIV to get the band
		    	// levels passed to setBandLevel; an exception on any band skips the bands after
		    	// it.
		    	short val1 = (short) PropsUtil.getPropInt(act.sPathProps, "eq1");
		    	short val2 = (short) PropsUtil.getPropInt(act.sPathProps, "eq2");
		    	short val3 = (short) PropsUtil.getPropInt(act.sPathProps, "eq3");
		    	short val4 = (short) PropsUtil.getPropInt(act.sPathProps, "eq4");
		    	short val5 = (short) PropsUtil.getPropInt(act.sPathProps, "eq5");
		    	eq.setBandLevel((short) 0, (short) (val1 * it.box.android.mp3player.Equalizer.EQ_DIV));
		    	eq.setBandLevel((short) 1, (short) (val2 * it.box.android.mp3player.Equalizer.EQ_DIV));
		    	eq.setBandLevel((short) 2, (short) (val3 * it.box.android.mp3player.Equalizer.EQ_DIV));
		    	eq.setBandLevel((short) 3, (short) (val4 * it.box.android.mp3player.Equalizer.EQ_DIV));
		    	eq.setBandLevel((short) 4, (short) (val5 * it.box.android.mp3player.Equalizer.EQ_DIV));
		    	Log.d(APP, "Equalizer started");
			} catch (Exception e) {
				Log.e(APP, "Errore start equalizer! " + e.toString());
			}
		}
	}
	
	@TargetApi(9)
	public static void releaseEqualizer()
	{
		// Does nothing when no equalizer exists, so it can be called more than once.
		if (equalizer != null)
		{
			Log.d(APP, "release Equalizer");
			try {
				((Equalizer) equalizer).release();
			} catch (Exception e) {
				Log.e(APP, "Error release equalizer! " + e.toString());
			}
			// Cleared even when release threw, so the next getEqualizer call always builds a fresh
			// instance.
			equalizer = null;
		}
	}
	
	//Listener per mettere in pausa alla telefonata in entrata
	protected class MioPhoneStateListener extends PhoneStateListener
	{
		BoxMP3Player act = null;
	
		public MioPhoneStateListener(BoxMP3Player act)
		{
			this.act = act;
		}
	
		@Override
		public void onCallStateChanged (int state, String incomingNumber)
		{
			// Only the ringing state pauses playback; offhook and idle do not resume or change
			// anything.
			if (state == TelephonyManager.CALL_STATE_RINGING)
			{
				Log.d(APP, "Pause per chiamata in entrata");
				// The MP check keeps pause from running before a player exists.
				if (act.MP != null) act.pause();
			}					
			super.onCallStateChanged(state, incomingNumber);
		}
	}
	
	//Adapter per la lista per mettere i dati
	protected class MioAdapter extends BaseAdapter
	{
		BoxMP3Player act;
        /**
         * The same list object the caller passed in, not a copy, so removePath changes the
         * caller's data as well.
         */
        ArrayList<HashMap<String,String>> props;
        int layoutResource;
        private boolean bHideDuration = false;
        private boolean bScroll = false;
        /**
         * Set while getView runs and cleared on every return path; setProps waits on it before
         * swapping the list.
         */
        private boolean bGetView = false;
        
        public MioAdapter(BoxMP3Player act, int resource, 
        		ArrayList<HashMap<String, String>> objects)
        {
            this.act = act;
            this.layoutResource = resource;
            this.props = objects;
        }
        
        @Override
        public int getCount() 
        {
            return props.size();
        }

        @Override
        public Object getItem(int position) 
        {
            return props.get(position);
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	bGetView = true;
        	String color;
        	
        	//Controllo le props
        	if ((props == null) || (props.size() <= 0))
        	{
        		bGetView = false;
        		Log.e(APP, "Errore BoxMP3PlayerTools.getView props nullo!");
        		return null;
        	}
        	
        	//Controllo la posizione
        	if (position > props.size() - 1)
        	{
        		Log.e(APP, "Errore BoxMP3PlayerTools.getView props richiesto posizion:" + position + " con props.size:" + props.size());
        		position = props.size() - 1;
        	}
        	if (position < 0)
        	{
        		Log.e(APP, "Errore BoxMP3PlayerTools.getView position < 0");
        		position = 0;
        	}
        	
            View row = convertView;
            // A recycled row is reused as it is and only its texts, sizes and colours are set
            // again below.
            if(row == null)
            {
                LayoutInflater inflater = act.getLayoutInflater();
                row = inflater.inflate(layoutResource, parent, false);
            }
            //Leggo la dimensione del font
            int font = PropsUtil.getPropInt(act.sPathProps, act.getString(R.string.p_list_song_font));
            // -1 marks an unset font size property, which falls back to 12 sp.
            if (font == -1) font = 12;
        
            //Ricavo il nome e la durata
            TextView desc = (TextView) row.findViewById(R.id.rlp_titolo);
            // A layout without the title view, or an entry without a "titolo" value, gives a null
            // row rather than an exception.
            if (desc == null)
            {
        		Log.e(APP, "Errore BoxMP3PlayerTools.getView desc null");
            	row = null;
            	bGetView = false;
            	return row;
            }
            if  ((props.get(position) == null) || (props.get(position).get("titolo") == null))
            {
        		Log.e(APP, "Errore BoxMP3PlayerTools.getView props get nullo");
            	row = null;
            	bGetView = false;
            	return row;
           	}
            desc.setText(props.get(position).get("titolo"));
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
            if (PropsUtil.getPropBoolean(act.sPathProps, act.getString(R.string.p_list_song_squeeze)))
            	desc.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            else desc.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // Marquee text scrolls only while the view is selected, so this flag turns title
            // scrolling on or off.
            desc.setSelected(bScroll);
            
            TextView dur = (TextView) row.findViewById(R.id.rlp_durata);
            dur.setText(props.get(position).get("durata"));
            dur.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
            if (bHideDuration) dur.setVisibility(View.GONE);
            else dur.setVisibility(View.VISIBLE);
            
            //Coloro
            if (position == act.mp3Corr)
            {
            	desc.setTextColor(act.getResources().getColor(R.color.std_listaplay_sel));
            	dur.setTextColor(act.getResources().getColor(R.color.std_listaplay_sel));
            }
            else {
            	if (act.bSimpleUI) 
            	{
               		color = PropsUtil.getProp(act.sPathProps, act.getString(R.string.p_font_color));
               		// The stored colour is hex without '#', and "0000FF" is used when it is unset;
               		// the '#' is added before parsing.
               		if (color == null) color = "0000FF";
               		desc.setTextColor(Color.parseColor("#" + color));
               		dur.setTextColor(Color.parseColor("#" + color));
            	}
            	else 
            	{
            		desc.setTextColor(Color.WHITE);
            		dur.setTextColor(Color.WHITE);
            	}
            }
            
            bGetView = false;
            return row;
        }
    
        public void hideDuration(boolean hide)
        {
        	bHideDuration = hide;
        }

        public void scrollText(boolean scroll)
        {
        	bScroll = scroll;
        }
        
        public boolean removePath(String path)
        {
        	boolean removed = false;
       		// Every entry must have a non-null "path" value, because equals is called on it.
       		for (int i=0; i<props.size(); i++)
       		{
       			if (props.get(i).get("path").equals(path)) 
       			{
       				props.remove(i);
       				removed = true;
       				// Stepping back after a removal re-checks the item that shifted into this
       				// index, so neighbouring duplicates, for example at 2 and 3, are both removed.
       				i--;
       			}
       		}
       		return removed;
        }
        
        public ArrayList<HashMap<String,String>> getProps()
		{
			return props;
		}
		
		public void setProps(ArrayList<HashMap<String,String>> props)
		{
        	while (bGetView) ThreadUtil.sleepMs(10);
			this.props = props;
		}

		public void setLayout(int layoutRes)
		{
			this.layoutResource = layoutRes;
		}
	}
	
	//Listener per i sensori
	protected class MioSensorEventListener implements SensorEventListener
	{
	    /**
	     * Thresholds on the change between two readings, after the change has been cut to a whole
	     * number.
	     */
	    private static final int D_X = 8;
	    private static final int D_Z = 10;

	    private float[] prev = null;
	    private boolean work = false;
        private boolean action = false;
        private long lastTime = 0;
	    private long lastWork = 0;
	    private BoxMP3Player act = null;
	    
	    public MioSensorEventListener(BoxMP3Player act)
	    {
	    	this.act = act;
	    }
	    
	    @Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy)
	    {/*dummy*/}
    	    
	    @Override
	    public void onSensorChanged(SensorEvent event) 
	    {
	    	// The work flag drops events that arrive while an earlier one is still being handled.
	    	if (work) return;
	    	long time = System.currentTimeMillis();
	    	// Readings closer than 200 ms to the last accepted one are ignored, so at most about
	    	// five per second are compared.
	    	if (time - lastTime < 200) return;
	    	work = true; lastTime = time; action = false;
	        
	    	// The first reading only sets the baseline, so all its differences are zero and it
	    	// cannot trigger anything.
	    	if (prev == null)
	        {
	        	prev = new float[3];
	        	prev[0] = event.values[0];
	        	prev[1] = event.values[1];
	        	prev[2] = event.values[2];
	        }
	        
	        // The int cast cuts off the fraction, so a change of 10.9 becomes 10 and does not pass
	        // D_Z.
	        int diff_x = (int) (event.values[0] - prev[0]);
	        int diff_y = (int) (event.values[1] - prev[1]);
	        int diff_z = (int) (event.values[2] - prev[2]);                

	        // The baseline is updated even during the quiet period below, so movement made then is
	        // not counted afterwards.
	        prev[0] = event.values[0];
	        prev[1] = event.values[1];
	        prev[2] = event.values[2];

	        // For one second after a gesture has acted, readings are tracked but do nothing, so
	        // one movement does not trigger twice.
	        if (System.currentTimeMillis() - lastWork < 1000) 
	        {
	        	work = false;
	        	return;
	        }
	        
	        // The vertical axis is checked first, so a movement past both thresholds toggles play
	        // or pause and never skips a track.
	        if (Math.abs(diff_z) > D_Z) 
	        {	            				        
	            //Up/Down Event Horizontal
	        	if (act.bPlaying)
	        	{
	        		Log.d(APP, "Sensor pause");
	        		act.pause();
	        	}
	        	else {
	        		Log.d(APP, "Sensor play");
	        		act.play(false);
	        	}
                action = true;
	        } 
	        else if (Math.abs(diff_x) > D_X) 
	        { 
                //Left/Right Event
	        	Log.d(APP, "Sensor next");
	        	act.next();
                action = true;
	        }
	        // The quiet period starts only when a gesture has acted, not on every reading.
	        if (action) lastWork = System.currentTimeMillis();
	        work = false;
	    }
	}
	
	//Listener audiofocus
	protected class MyAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener
	{
		BoxMP3Player player = null;
		
		public MyAudioFocusChangeListener(BoxMP3Player player)
		{
			this.player = player;
		}
		
		@Override
		public void onAudioFocusChange(int focusChange) 
		{
			Log.d(APP, "onAudioFocusChange: " + focusChange);
			// Negative focus codes mean loss, which lowers playback to 20% volume; any other code
			// restores full volume.
			if (focusChange < 0) {player.MP.setVolume(0.2f, 0.2f);}
		    else {player.MP.setVolume(1, 1);}
		}		
	};
	
	//Listener click sui pulsanti auricolare
	protected class clickAuricolare
	{
 		/**
 		 * Time window in milliseconds during which another click is counted together with the ones
 		 * before it.
 		 */
 		public int DELAY = 800;
		private Thread th = null;
		private Checker checker = null;
		
		public void click()
		{
			// The first click starts a checker thread with a count of 1; clicks while that thread
			// is still waiting only add to its count.
			if ((th == null) || (!th.isAlive()))
			{
				checker = new Checker();
				th = new Thread(checker, "thClickAuricolare");
				th.start();
			}
			else checker.addCount();			
		}
		
		class Checker implements Runnable
		{
			/**
			 * Set when the checker is built and pushed back by addCount, so the window ends DELAY
			 * ms after the latest click.
			 */
			private long stopTime = System.currentTimeMillis() + DELAY;
			private int count = 1;
			
			@Override
			public void run() 
			{
				Log.d(APP, "clickAuricolare.Checker start");
				
				//Aspetto il delay
				while (System.currentTimeMillis() < stopTime) ThreadUtil.sleepMs(50);
				
				//Fuori dal delay faccio l'operazione a secondo del count
				act.mHandler.post(new Runnable() {
					public void run ()
					{
						// One click toggles play and pause, two skip to the next track, three go
						// to the previous track.
						switch (count)
						{
							case 1: 
								if (act.bPlaying) act.pause(); 
								else act.play(false);
								break;
							case 2:
								act.next();
								break;
							case 3:
								act.previous();
								break;
						}
					}
				});
					
			}
	
			public void addCount()
			{
				Log.d(APP, "clickAuricolare.Checker addCount");
				count++;
				// The third click caps the count and sets stopTime to 0, which ends the wait at
				// once; for example clicks at 0 and 500 ms move the end to 1300 ms and then skip
				// to the next track.
				if (count >= 3)
				{
					count = 3;
					stopTime = 0;
				}
				else stopTime = System.currentTimeMillis() + DELAY;
			}
		}
	}
	
	//Listener per il tasto dello sleep 
	protected class MySleep implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
	{
		int ora = -1;
		int min = -1;
		TimePicker picker = null;
		BoxMP3Player mp3 = null;
		private boolean cancel = false;

		public MySleep(BoxMP3Player pMp3)
		{
			mp3 = pMp3;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			// The picker time is recorded for any button; the negative button, whether labelled
			// Delete or Cancel, also marks a cancel.
			ora = picker.getCurrentHour();
			min = picker.getCurrentMinute();
			Log.d(APP, "onClick " + which + " " + ora + ":" + min);
			if (which == DialogInterface.BUTTON_NEGATIVE) cancel = true;
		}

		@Override
		public void onDismiss(DialogInterface dialog) 
		{
			Log.d(APP, "onDismiss sleep");
			// The timer is applied on dismiss, which follows the button press, so the time
			// recorded in onClick is already set.
			sleep();
		}
		
		private void sleep()
		{
			Log.d(APP, "Sleep " + ora + ":" + min + " cancel:" + cancel);
			// Cancelling only does something when a timer is active: it clears the target, hides
			// the timer icon on the handler thread and shows a toast.
			if (cancel) //Cancella 
			{
				if (mp3.bSleep) 
				{
					mp3.bSleep = false;
					mp3.sleepOra = -1;
					mp3.sleepMin = -1;
					
					mp3.mHandler.post(new Runnable() {
						public void run() {
							mp3.ibTimer.setVisibility(View.GONE);
						}
					});
					Toast.makeText(mp3, "Sleep Timer canceled!", Toast.LENGTH_SHORT).show();
				}
			}
			else	//Setta la schedule
			{
				// The target is updated even when the thread already runs, and that thread rereads
				// these fields on each pass, so a changed time takes effect without a restart.
				mp3.sleepMin = min;
				mp3.sleepOra = ora;
				
				//Se non era settato lo setto
				if (!mp3.bSleep)
				{
					// A new thread is started only when no timer is active, so a second thread is
					// never added for a change of time.
					mp3.thSleep = new Thread(new Runnable() {
						public void run()
						{
							try {
								mp3.bSleep = true;
								GregorianCalendar gc = new GregorianCalendar();
								while (mp3.bSleep)
								{
									gc.setTimeInMillis(System.currentTimeMillis());
									// The check runs every 10 s, which is shorter than a minute,
									// so the target minute is caught; a 23:30 target closes the
									// activity within about the first 10 s of 23:30.
									if ((gc.get(GregorianCalendar.HOUR_OF_DAY) == mp3.sleepOra) && (gc.get(GregorianCalendar.MINUTE) == mp3.sleepMin))
									{
										Log.i(APP, "Sleep timer chiudo Box MP3 Player!");
										mp3.bSleep = false;
										// bSleep is cleared so the loop ends, and
										// bServiceAlreadyStarted is reset before finish is posted
										// to the handler.
										mp3.bServiceAlreadyStarted = false;
										mp3.mHandler.post(new Runnable() {
											public void run()
											{
												mp3.finish();
											}
										});
										return;
									}
									// Clearing bSleep from elsewhere, as the cancel branch does,
									// ends the loop within one 10 s sleep.
									Thread.sleep(10000);
								}
								Log.d(APP, "Esco da sleep timer");
							} catch (InterruptedException e) {
								Log.w(APP, "Bloccato thSleep!");
							}
						}
					}, "thSleep");
					mp3.thSleep.start();
					mp3.mHandler.post(new Runnable() {
						public void run()
						{
							mp3.ibTimer.setVisibility(View.VISIBLE);
						}
					});
				}
				Toast.makeText(mp3, "Sleep Timer set at " + ora + ":" + min, Toast.LENGTH_SHORT).show();
			}
		}

		public int getOra() {
			// With no target stored (-1), the picker opens at the current hour, and getMin does
			// the same with the current minute.
			return (mp3.sleepOra >= 0)? mp3.sleepOra : (new GregorianCalendar()).get(GregorianCalendar.HOUR_OF_DAY);
		}
		
		public int getMin() {
			return (mp3.sleepMin >= 0)? mp3.sleepMin : (new GregorianCalendar()).get(GregorianCalendar.MINUTE);
		}
		
		public boolean isSet() {
			return mp3.bSleep;
		}
		
		public void show() 
		{
			picker = new TimePicker(mp3);
			// A 24-hour picker gives hours 0 to 23, matching the HOUR_OF_DAY values the timer
			// thread compares against.
			picker.setIs24HourView(true);
			picker.setCurrentHour(getOra());
			picker.setCurrentMinute(getMin());
			
			AlertDialog.Builder adb = new AlertDialog.Builder(mp3);
			TextView tv = new TextView(mp3);
			tv.setPadding(5, 5, 5, 5);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// An active timer shows its current target in the title and labels the negative button
			// Delete; otherwise it reads Cancel, and both set the cancel flag.
			if (isSet()) 
			{
				tv.setText("Change sleep timer (" + getOra() + ":" + getMin() + ")");
				adb.setNegativeButton("Delete", this);
			}
			else 
			{
				tv.setText("Set sleep timer");
				adb.setNegativeButton("Cancel", this);
			}
			adb.setCustomTitle(tv);
			adb.setView(picker);
			adb.setPositiveButton("Ok", this);
			// The back key cannot close the dialog, so it closes through one of its buttons, which
			// set the time before onDismiss calls sleep.
			adb.setCancelable(false);
			AlertDialog dialog = adb.create();
			dialog.setOnDismissListener(this);
			dialog.show();
		}
	}
}
