/*
 * Lists music files from the device media store, filtered by a name substring, with a checkbox on
 * each row, so the user can play songs or add them to a playlist. caricaLista starts
 * caricaListaAsync, which queries the store in the background and then replaces alLista and the
 * adapter; it runs once from onCreateView and again on every change to the filter text. clickAsync
 * builds the play order from the checked rows and the clicked song, then finishes the host
 * activity with a "Play" intent. info gathers duration, date, size, bitrate and ID3 tags for one
 * file and shows them in a dialog.
 */
package it.box.android.mp3player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.box.android.util.FileUtil;
import it.box.android.util.MP3Util;
import it.box.android.util.PropsUtil;
import it.box.android.util.TimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

public class SongsF extends Fragment implements CompoundButton.OnCheckedChangeListener,AdapterView.OnItemClickListener {

	private static final String APP_NAME="Box MP3 Player";
	private static final String APP="BOXMP3PLAYER-SONGS";
	/**
	 * Host activity, set in onCreateView; the tasks use it for dialogs, the media query and the
	 * result.
	 */
	private Activity act=null;
		
	private CheckBox cbAll;
	private ListView lvLista;
	private EditText etFiltro;
	
	private String sPathApp=null;
	private String sPathProps=null;

	/**
	 * Rows being shown, where list position equals index. Each reload replaces it wholesale, so
	 * the checks are lost whenever the filter changes.
	 */
	private ArrayList<MioObj> alLista=null;

	private MioAdapter mioAdapter=null;
	/**
	 * Read by the background task during its row loop and compared ignoring case; an empty filter
	 * accepts every name.
	 */
	private String filtro="";

	/**
	 * Each call to caricaLista replaces this reference, so onDestroy cancels only the most recent
	 * load.
	 */
	private caricaListaAsync cLAsync=null;
	private clickAsync cAsync=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		act=getActivity();

		// The arguments are expected to carry the app and properties paths.
		Bundle b=getArguments();
		
		sPathApp=b.getString("sPathApp");
		sPathProps=b.getString("sPathProps");

		View v=inflater.inflate(R.layout.choose_songs, container,false);
		
		TextView tvPath=(TextView)v.findViewById(R.id.cs_path);
		tvPath.setVisibility(View.GONE);
	
		lvLista=(ListView)v.findViewById(R.id.lista);
		lvLista.setOnItemClickListener(this);
		
		registerForContextMenu(lvLista);
		
		cbAll=(CheckBox)v.findViewById(R.id.chkAll);
		cbAll.setOnCheckedChangeListener(this);
		
		etFiltro=(EditText)v.findViewById(R.id.filtro);
		etFiltro.setEnabled(true);
		etFiltro.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
				Log.d(APP,"afterTextChanged "+s);

				filtro=s.toString();

				// Every edit starts a fresh reload that uses the new filter.
				caricaLista(true);
			}
		});
		
		caricaLista(false);

		return v;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Check-all sets every loaded row and redraws; before the first load it does nothing.
		if(alLista!=null) {
			for(MioObj mio:alLista) {
				mio.setChecked(isChecked);
			}
			mioAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

		// position indexes alLista, which is the same list the adapter shows.
		String song=alLista.get(position).getPath();
		
		Log.d(APP,"click su "+song);
		
		cAsync=new clickAsync(act);
		cAsync.execute(song);
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(1,Menu.FIRST+1,Menu.FIRST+1,getString(R.string.menu_cs_play));
		menu.add(1,Menu.FIRST+3,Menu.FIRST+3,getString(R.string.menu_cs_add_playlist));
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Menu items are identified by their title text, not by their id.
		String s=item.getTitle().toString();

		if(s.equals(getString(R.string.menu_cs_play))) {
			new clickAsync(act).execute("");
		} else
		if(s.equals(getString(R.string.menu_cs_add_playlist))) {
			
			ArrayList<String> sel=getSelected();
			
			// Paths are sorted alphabetically before they are written.
			Collections.sort(sel);
			
			if(sel==null || sel.size()==0) {
				Toast.makeText(act, getString(R.string.msg_cs_no_files_to_add), Toast.LENGTH_SHORT).show();
			} else {
				FoldersF.writePlaylistToChoose(act, sPathApp, sel);
			}

		}
			
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		int pos=info.position;
		
		String s=item.getTitle().toString();

		// Context items are also matched by title; pos indexes alLista.
		if (s.equals(getString(R.string.menu_main_curr_info))) {
			info( act, alLista.get(pos).getPath());
		} 
	
		return super.onContextItemSelected(item);
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {

		menu.add(1,Menu.FIRST+1,Menu.FIRST+1,getString(R.string.menu_main_curr_info));
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	
	@Override
	public void onDestroy() {
		
		if(cLAsync!=null) {
			// cancel(true) marks the task, and its row loop checks isCancelled on each row and
			// closes the cursor before it stops.
			cLAsync.cancel(true);
			
			Log.d(APP, "cLAsync cancellato? "+cLAsync.isCancelled());
		}
		
		if(cAsync!=null)
			cAsync.cancel(true);
		
		super.onDestroy();
	}

	/**
	 * Returns the paths of the checked rows in list order, or an empty list when nothing has been
	 * loaded.
	 */
	private ArrayList<String> getSelected() {
		
		ArrayList<String> lstmp=new ArrayList<String>();

		if(alLista!=null) {
			for(MioObj mio:alLista) {
				if(mio.isChecked()) {
					lstmp.add(mio.getPath());
				}
			}
		}
		
		return lstmp;
	}
	
	private void caricaLista(boolean showKeyb) {
		
		cLAsync=new caricaListaAsync();
		cLAsync.execute(showKeyb);
	
	}

	///GENERAZIONE INFORMAZIONI
	
	protected static void info(Context context,String file) {
	
		// Builds a multi-line text in which each line starts with "* ", then shows it in a dialog
		// that closes on Ok or back.
		String info="* File: "+file;

		File f=new File(file);
		
		Log.d(APP, "info");
		
		int dur=0;
		
		// For a missing file the whole text becomes a warning, every probe is skipped, and the
		// dialog still appears.
		if(!f.exists()) {
			
			info="ATTENTION! File >"+file+"< NOT EXISTS!";
			
		} else {
		
		MediaPlayer mp=new MediaPlayer();
		try {
		
			mp.reset();
			mp.setDataSource(file);
			mp.prepare();
			
			// The duration is in milliseconds. For example, 185250 gives the TimeUtil text plus
			// "(250ms)", since dur%1000 is the leftover milliseconds.
			dur=mp.getDuration();
			info+="\n* Duration: "+TimeUtil.getTime(dur)+" ("+(dur%1000)+"ms)";
			mp.release();
		
			mp=null;
			
		} catch (IOException e) {
			// When preparing fails, dur stays 0, so the bitrate line is skipped later.
			mp.release();
		}
		
		GregorianCalendar gc=new GregorianCalendar();
		gc.setTimeInMillis(f.lastModified());
		info+="\n* Updated: "+gc.getTime().toString();
		
		int size=0;
		
		try {
			
			FileInputStream fis=new FileInputStream(f);
			
			// Size is taken as available() bytes, and integer division turns, for example, 5000000
			// into 4882 Kb.
			size=fis.available();
			
			info+="\n* Size: "+(size/1024)+" Kb";
			
			fis.close();
			fis=null;
			
		} catch (IOException e) {
		}
		
		// Bitrate needs both a duration and a size greater than zero.
		if(dur>0 && size>0) {
			
			try {
				info+="\n* Avg bitrate: "+MP3Util.getAvgBitRate(file,dur)+" kbs";
			} catch (IOException e) {
			}
		}
		
		try {
			
			MP3Util.MP3Info mp3Info=MP3Util.getID3(file);
			
			// Each tag line is added only when its value is non-null and not blank.
			if(mp3Info!=null) {
			
				if(mp3Info.getArtista()!=null && mp3Info.getArtista().trim().length()>0)
					info+="\n* ID3 Artist: "+mp3Info.getArtista();
				if(mp3Info.getTitolo()!=null && mp3Info.getTitolo().trim().length()>0)
					info+="\n* ID3 Title: "+mp3Info.getTitolo();
				if(mp3Info.getAlbum()!=null && mp3Info.getAlbum().trim().length()>0)
					info+="\n* ID3 Album: "+mp3Info.getAlbum();
				if(mp3Info.getAnno()!=null && mp3Info.getAnno().trim().length()>0)
					info+="\n* ID3 Year: "+mp3Info.getAnno();
			}
			
		} catch (IOException e) {
		}

		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(true);
		b.setTitle("Song info");
		
		// The text is placed in the scrollad layout so that long info stays readable.
		View v=LayoutInflater.from(context).inflate(R.layout.scrollad, null);
		
		TextView testosad=(TextView)v.findViewById(R.id.testosad);
		testosad.setText(info);
		
		b.setView(v);
		b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad=b.create();
		ad.show();
		ad=null;
	}

	
	private class caricaListaAsync extends AsyncTask<Boolean, Void, Void> {

		private ProgressDialog dialog;
		private boolean showKeyb=false;
		private ArrayList<MioObj> alListaTmp=null;
		
		@Override
		protected void onPreExecute() {
			
			dialog = new ProgressDialog(act);
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Boolean... params) {
		
			showKeyb=params[0].booleanValue();

			Uri uriMediaExt=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			
			if(uriMediaExt==null) {
				Log.w(APP, "caricaLista uri nullo!");
				return null;
			}
			
			Log.d(APP,"caricaLista uri:"+uriMediaExt.toString());

			Cursor c = null;
			
			try {
				
				String[] projection={MediaStore.Audio.Media.DATA};
				// Only rows whose IS_MUSIC is non-zero, ordered by display name.
				String selection=MediaStore.Audio.Media.IS_MUSIC+" <> 0";
				c = act.getContentResolver().query(uriMediaExt, projection, selection, null, MediaStore.Audio.Media.DISPLAY_NAME);
					
			} catch(Exception exc) {
				Log.e(APP, "Errore query songs uri:"+uriMediaExt.toString()+" exc:"+exc.toString());
				return null;
			}
			
			if(c==null) {
				
				Log.w(APP, "caricaLista no media cursore nullo");
				
			} else {
			
				alListaTmp=new ArrayList<MioObj>();

				// the cursor starts before the first row, so moveToNext visits every row
				while(c.moveToNext()) {

					if(isCancelled()) {
						
						Log.d(APP, "chiudo caricaListaAsync");
						c.close();
						c=null;
						
						return null;
					}
					
					String s=c.getString(0);
					
					// A row is kept only when FileUtil.isMP3 accepts it, the file exists, and the
					// name contains the filter ignoring case. For example, the filter "love"
					// matches "Lovely.mp3".
					if(FileUtil.isMP3(s)) {
						
						File f=new File(s);
						
						if(!f.exists()) {
							continue;
						}
						
						String name=FileUtil.getFileName(s);
						
						if(filtro!=null && filtro.length()>0) {
							
							if(name.toUpperCase().indexOf(filtro.toUpperCase())<0) {
								continue;
							}
							
						}
						
						MioObj mioObj=new MioObj(name, s, false);
						alListaTmp.add(mioObj);
					}
				}
				
				c.close();
				c=null;
	
			}
		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// A detached fragment or a cancelled task leaves the shown list untouched and only
			// closes the dialog.
			if(!SongsF.this.isAdded() || isCancelled()) {
				dialog.dismiss();
				return;
			}
			
			if(alListaTmp!=null) {
			
				// A shallow copy; the MioObj entries are the same objects.
				alLista=(ArrayList<MioObj>)alListaTmp.clone();
			
				mioAdapter=new MioAdapter(act, R.layout.riga_playlist, alLista);
				// The scroll setting is read once per load, while the squeeze setting is read for
				// each row drawn.
				mioAdapter.scrollText(PropsUtil.getPropBoolean(sPathProps,getString(R.string.p_lists_scroll)));
				
				lvLista.setAdapter(mioAdapter);
				
			}
			
			if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
		}
	}

	//--- UTILITY
	
	private class MioAdapter extends BaseAdapter {

		int layoutResource;
		Context cContext;
		ArrayList<MioObj> props=null;
		private boolean bScroll=false;
		
		public MioAdapter(Context context,int resource, ArrayList<MioObj>objects) {
			cContext=context;
			layoutResource=resource;
			props=objects;
		}

		@Override
		public int getCount() {
			// Without a list the adapter reports no rows.
			return props==null?0:props.size();
		}

		@Override
		public Object getItem(int position) {
			return props==null?null:props.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows are reused, so every field is set again below.
			View row = convertView;
			
		    if(row == null)
		    {
		        LayoutInflater inflater = ((Activity)cContext).getLayoutInflater();
		        row = inflater.inflate(layoutResource, parent, false);
		    }
			
		    TextView desc=(TextView)row.findViewById(R.id.rp_testo);
		    String s=props.get(position).getTitolo();
		    desc.setText(s);
		   
		    
		    boolean b=PropsUtil.getPropBoolean(SongsF.this.sPathProps,SongsF.this.getString(R.string.p_lists_squeeze));

			if(b) {
				desc.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			} else {
			    // A marquee only runs while the view is selected, and that state is set from
			    // bScroll.
			    desc.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			}
			
		    desc.setSelected(bScroll);
		    
		    CheckBox check=(CheckBox)row.findViewById(R.id.rp_check);
		    // The check state lives in MioObj, not in the view, since views are reused for other
		    // positions.
		    check.setChecked(props.get(position).isChecked());
		   
		    // The current position is stored on the checkbox so its listener updates the right
		    // MioObj.
		    check.setTag(Integer.valueOf(position));
		    
		    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					
					// State is written only while the checkbox is on screen.
					if(buttonView.isShown()) {
						
						int pos=((Integer)buttonView.getTag()).intValue();
				    	
				    	Log.d(APP,"click pos:"+pos+" val:"+isChecked+" vis:"+buttonView.isShown());
				    	
				    	MioObj mioObj=props.get(pos);
				    	mioObj.setChecked(isChecked);
					}
		    	
				}
			});
		    
		    return row;
		}
		
		public void scrollText(boolean b) {
			bScroll=b;
		}
	}

	/**
	 * One row: the name shown, the full path used for playing, and the check state.
	 */
	private class MioObj {

		private String titolo="";
		private String path="";
		private boolean checked=false;
		
		public MioObj(String titolo,String path, boolean checked) {
			super();
			this.titolo=titolo;
			this.path=path;
			this.checked=checked;
		}

		public String getTitolo() {
			return titolo;
		}

		public void setTitolo(String titolo) {
			this.titolo = titolo;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}

	private class clickAsync extends AsyncTask<String, Void, Void> {

		Activity act;
		Intent i;
		ProgressDialog dialog;
		
		public clickAsync(Activity _act) {
			
			act=_act;
		
			// The dialog is created here and shown in onPreExecute.
			dialog = new ProgressDialog(act);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			
			Log.d(APP, "clickAsync doInBackground");
			
			// An empty string means Play was chosen from the menu, with no clicked row.
			String song=params[0];
			
			ArrayList<String> lstmp=getSelected();
			
			// With no checks, a click plays every listed path and a menu Play builds nothing. With
			// checks, a clicked song that is not checked is put first. For example, checked [B,D]
			// with a click on A gives [A,B,D] at position 0, while a click on D gives [B,D] at
			// position 1.
			if(lstmp.size()==0) {
				if(!song.equals("") && alLista!=null) {
					for(MioObj mio:alLista) {
						lstmp.add(mio.getPath());
					}
				}
			} else {
				if(!song.equals("") && !lstmp.contains(song))
					lstmp.add(0, song);
			}

			
			if(lstmp.size()!=0) {
				
				String[] lista=new String[lstmp.size()];
				lstmp.toArray(lista);
				
				// The intent has the action "Play" and carries the Lista array and the start
				// Position.
				i=new Intent("Play");
				i.putExtra("Lista", lista);

				if(song.equals("")) {
					i.putExtra("Position", 0);
				} else {
					i.putExtra("Position", lstmp.indexOf(song));
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
			
			// Always gives RESULT_OK with i, which is null when no list was built, and closes the
			// host activity.
			act.setResult(Activity.RESULT_OK, i);
			act.finish();
		}					
	}

}
