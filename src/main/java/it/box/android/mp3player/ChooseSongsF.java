/*
 * A fragment that browses external storage one directory at a time and lists subdirectories and
 * mp3 files with checkboxes. It hands the chosen files back to the host activity as a "Play"
 * result intent carrying a sorted path array and a start position, or appends them to a playlist
 * file. Every navigation goes through loadDirs, which sets currFile, shows a placeholder row at
 * once and lists the directory on a background thread whose result is posted back through
 * mioHandler. In "only dirs with mp3" mode each directory's verdict is cached in the props file at
 * sPathDirsMp3, so later listings skip the scan until that directory's lastModified changes. The
 * static playlist helpers read and write ".pl" files holding one path per line.
 */
package it.box.android.mp3player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.box.android.util.BoxDialog;
import it.box.android.util.FileUtil;
import it.box.android.util.PropsUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseSongsF extends Fragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener{

	private static final String APP = "BOXMP3PLAYER-CHOOSESONGS";
	private static final String APP_NAME = "Box MP3 Player";
	/**
	 * These two titles double as state: onOptionsItemSelected compares the toggle item's current
	 * title with MENU_SHOW_ALL to decide which mode to switch to.
	 */
	private static final String MENU_SHOW_ALL = "Show all dirs";
	private static final String MENU_SHOW_MP3 = "Show only dirs with mp3";

	private Activity act = null;
	private ListView lvLista = null;
	private String sPathApp = null;
	private String sPathProps = null;
	private String sPathDirsMp3 = null;
	private CheckBox cbAll = null;
	private TextView tvPath = null;
	private EditText etFiltro = null;
	
	/**
	 * Directory currently shown; it stays null until the first load, which lets onCreateView tell
	 * a first creation from a view rebuilt while the fragment's fields were kept.
	 */
	private File currFile = null;
	/**
	 * Row maps backing the current adapter; each map holds riga_img, testo (the label), check and
	 * isfile, as built by getMap.
	 */
	private Map<String,Object>[] hmLista = null;
	private MioAdapter mioAdapter = null;
	private String filtro = "";
	
	/**
	 * Set by a first ".." at the storage root; a second ".." there finishes the activity, and any
	 * completed navigation clears it.
	 */
	private boolean bQuit = false;
	
	/**
	 * Most recent listing thread; a posted result from any other thread is dropped, so only the
	 * last navigation's listing reaches the ListView.
	 */
	private Thread thLista = null;
	/**
	 * Set by isDirMp3 when it opens the progress dialog, so listFiles knows it must close it at
	 * the end of the same listing.
	 */
	private boolean closeProgress = false;
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates it, so
	 * runnables posted from the listing thread run there.
	 */
	private Handler mioHandler = new Handler();
	

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		Log.d(APP, "onCreate");
		// Without this flag onCreateOptionsMenu would never be called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		Bundle b = getArguments();
		// The arguments must carry all three paths; sPathApp is the playlist directory, and
		// because writePlaylist builds sPath + name + ".pl" by plain concatenation it has to end
		// with a separator.
		sPathApp = b.getString("sPathApp");
		sPathProps = b.getString("sPathProps");
		sPathDirsMp3 = b.getString("sPathDirsMp3");
		View v = inflater.inflate(R.layout.choose_songs, container, false);
		tvPath = (TextView) v.findViewById(R.id.cs_path);
		lvLista = (ListView) v.findViewById(R.id.lista);
		lvLista.setOnItemClickListener(this);
		registerForContextMenu(lvLista);
		cbAll = (CheckBox) v.findViewById(R.id.chkAll);
		cbAll.setOnCheckedChangeListener(this);
		etFiltro = (EditText)v.findViewById(R.id.filtro);
		// Every edit of the filter box stores the text in filtro and relists currFile by absolute
		// path, so mioFilter applies the new text; currFile is already set by the load below
		// before the user can type.
		etFiltro.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			  }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			  }
			public void afterTextChanged(Editable s) {
				Log.d(APP, "afterTextChanged " + s);
				filtro = s.toString();
				loadDirs(currFile.getAbsolutePath(), true);
			  }
		});
		
		long start = System.currentTimeMillis();
		// A retained currFile means the view is being recreated, so the existing adapter is
		// reattached instead of listing the directory again.
		if(currFile == null){
			startLoadDirs(true);			
		} else {
			lvLista.setAdapter(mioAdapter);
			tvPath.setText(currFile.getAbsolutePath());
		}
		// The elapsed time covers only the synchronous part, since the listing itself runs on the
		// background thread.
		Log.d(APP, "loadDir time(mills):"+(System.currentTimeMillis() - start));
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(APP, "onCreateOptionsMenu");
		
		// The toggle item offers the opposite of the stored mode: with only-mp3 on it reads "Show
		// all dirs".
		if(PropsUtil.getPropBoolean(sPathProps, getString(R.string.p_showOnlyDirsMP3))){
			menu.add(0, 1, 1, MENU_SHOW_ALL);
		} else {
			menu.add(0, 1, 1, MENU_SHOW_MP3);		
		}
		menu.add(0, 2, 2, getString(R.string.menu_cs_rebuild));
		menu.add(0, 3, 3, getString(R.string.menu_cs_play));
		menu.add(0, 4, 4, getString(R.string.menu_cs_add_playlist));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items 2 to 4 are matched by title and the toggle by id; rebuild deletes the cache file
		// and relists from the root, so every directory verdict is computed afresh.
		if(item.getTitle().equals(getString(R.string.menu_cs_rebuild))){
			boolean b = PropsUtil.deleteProps(sPathDirsMp3);
			Log.d(APP, "Delete file " + sPathDirsMp3 + "? " + b);
			startLoadDirs(true);
		} else if(item.getTitle().equals(getString(R.string.menu_cs_add_playlist))){
			// The selection is sorted so the playlist lines come out in path order.
			ArrayList<String> sel = getSelected();
			Collections.sort(sel);
			if(sel != null && sel.size() != 0){
				writePlaylistToChoose(act, sPathApp, sel);
			} else {
				Toast.makeText(act, getString(R.string.msg_cs_no_files_to_add), Toast.LENGTH_SHORT).show();
			}
		} else if(item.getTitle().equals(getString(R.string.menu_cs_play))){
			// Play sends the checked files sorted by path and starts at position 0, then ends the
			// activity so the caller receives the result.
			ArrayList<String> sel = getSelected();
			if(sel != null && sel.size() != 0){
				String[] lista = new String[sel.size()];
				sel.toArray(lista);
				Arrays.sort(lista);	
				Intent i = new Intent("Play");
				i.putExtra("Lista", lista);
				i.putExtra("Position", 0);
				act.setResult(Activity.RESULT_OK, i);
				act.finish();
			} else {
				Toast.makeText(act, getString(R.string.msg_cs_no_files_to_add), Toast.LENGTH_SHORT).show();
			}
		} else if(item.getItemId() == 1){
			boolean bMp3 = false;
			if(item.getTitle().equals(MENU_SHOW_ALL)){
				item.setTitle(MENU_SHOW_MP3);
			} else {
				bMp3 = true;
				item.setTitle(MENU_SHOW_ALL);
			}
			PropsUtil.setProp(sPathProps, getString(R.string.p_showOnlyDirsMP3), bMp3);
			startLoadDirs(false);
		}
		return super.onOptionsItemSelected(item);
	}

	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		// The row label is read from the view; files are listed without extension, so the path is
		// rebuilt by trying ".mp3" then ".MP3", e.g. label "song" in /sdcard/music gives
		// /sdcard/music/song.mp3, and the click does nothing when neither exists.
		String testo = ((TextView)itemView.findViewById(R.id.testo)).getText().toString();
		Log.d(APP, "Click >" + testo + "<");
		if(testo.equals("..")){
			loadDirs("..");
		} else {
			File tmp = new File(currFile.getAbsolutePath() + File.separator + testo);
			if(tmp.exists() && tmp.isDirectory()){
				loadDirs(testo);			
			} else {
				String f = currFile.getAbsolutePath() + File.separator + testo + ".mp3";
				if(!(new File(f)).exists()){
					f = currFile.getAbsolutePath() + File.separator + testo + ".MP3";
					if(!(new File(f)).exists()) return;
				}
				Log.d(APP, "Play dir:" + currFile.getAbsolutePath() + " file:" + f);
				// The whole directory is sent as the play list, with the clicked file's index as
				// the start position, so playback can continue past it; both paths are built as
				// directory + separator + name, so indexOf can match them.
				String[] lista = getMP3FilesFromDir(currFile.getAbsolutePath());
				if(lista != null && lista.length > 0){
					List<String> lLista = Arrays.asList(lista);
					int pos = lLista.indexOf(f);
					Log.d(APP, "pos:" + pos);
					Intent i = new Intent("Play");
					i.putExtra("Lista", lista);
					i.putExtra("Position", pos);
					act.setResult(Activity.RESULT_OK, i);
					act.finish();
				}
			}
		}
	}

	/**
	 * The select-all box writes its state into every row map and then redraws, because each row's
	 * checkbox is bound from its map.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		for(int i = 0; i < hmLista.length; i++){
			hmLista[i].put("check", isChecked);
		}
		mioAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		act.getMenuInflater().inflate(R.menu.choosesongs, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context-menu position indexes the adapter's maps; the ".." row is ignored, a file
		// row resolves to one path and a directory row to every mp3 beneath it.
		int pos = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		Map<String,Object> prop = mioAdapter.getProps()[pos];
		Log.d(APP, "Menu "+item.getTitle()+" "+pos+" " + prop.get("testo"));
		if(prop.get("testo").equals("..")) return true;
		List<String> sel = new ArrayList<String>();
		if((Boolean)prop.get("isfile")){
			File f = new File(currFile.getAbsolutePath() + File.separator + prop.get("testo") + ".mp3");
			if(!f.exists()){
				f = new File(currFile.getAbsolutePath() + File.separator + prop.get("testo") + ".MP3");
			}
			if(!f.exists()) return true;
			sel.add(f.getAbsolutePath());
		} else {
			sel = getListaMP3ForDir(new File(currFile.getAbsolutePath() + File.separator + prop.get("testo")));
		}
		if(sel == null || sel.size() == 0){
			Toast.makeText(act, getString(R.string.msg_cs_m_no_files), Toast.LENGTH_SHORT).show();
			return true;
		}
		// Play returns true at once since the activity finishes; adding falls through to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.menu_cs_play:
			String[] lista = new String[sel.size()];
			sel.toArray(lista);
			Arrays.sort(lista);
			Intent i = new Intent("Play");
			i.putExtra("Lista", lista);
			i.putExtra("Position", 0);
			act.setResult(Activity.RESULT_OK, i);
			act.finish();
			return true;
		case R.id.menu_cs_add: 
			writePlaylistToChoose(act, sPathApp, sel);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Ritorna l'elenco dei file mp3 contenuti in una directory
	 * @return lista ordinata dei percorsi completi dei file
	 */
	private String[] getMP3FilesFromDir(String path){
		File f = new File(path);
		// mioExtFilter("mp3") matches the extension in any case, and the names are sorted before
		// the directory prefix is added, so the order is by file name.
		String[] lista = f.list(new mioExtFilter("mp3"));
		Arrays.sort(lista);
		for (int i = 0; i < lista.length; i++) {
			lista[i] = path + File.separator + lista[i];
		}
		return lista;
	}

	/**
	 * Lancia il reload dell'elenco dei file in un Thread e
	 * aggiorna l'adapter
	 */
	private void startLoadDirs(boolean root){
		// The WRITE_ALWAYS flag is saved, cleared around the loadDirs call and an explicit
		// writeProps of the cache file, then restored; root or a missing currFile lists the
		// storage root, otherwise the current directory is relisted by absolute path.
		boolean bSave = PropsUtil.WRITE_ALWAYS;
		PropsUtil.WRITE_ALWAYS = false;
		if(root || currFile == null){
			loadDirs("");
		} else {
			loadDirs(currFile.getAbsolutePath(), true);
		} 
		PropsUtil.writeProps(sPathDirsMp3);
		PropsUtil.WRITE_ALWAYS = bSave;
	}
	
	/**
	 * Relative overload used by clicks: dir is a child name or "..".
	 */
	void loadDirs(String dir){ loadDirs(dir, false); }
	
	private void loadDirs(String dir, boolean absolute){
		Log.d(APP, "loadDirs:" + dir);
		String s = null;
		// Target resolution: empty dir or no current directory gives the storage root; ".." gives
		// the parent; absolute uses dir as is; otherwise the name is appended, e.g. /sdcard/Music
		// plus "Rock" gives /sdcard/Music/Rock.
		if(dir.length() == 0 || currFile == null){ 
			s = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else if(dir.equals("..")){
			if(currFile.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
				if(bQuit){
					act.finish();
					return;
				} else {
					bQuit = true;
					Toast.makeText(act, getString(R.string.msg_back), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			s = currFile.getParentFile().getAbsolutePath();
		} else if(absolute) {
			s = dir;
		} else {
			s = currFile.getAbsolutePath() + File.separator + dir;
		}
		bQuit = false;
		currFile = new File(s);
		// A target that does not exist falls back to the storage root.
		if(!currFile.exists()) currFile = Environment.getExternalStorageDirectory();
		// While the thread runs, the list shows one placeholder row: a folder icon with an empty
		// label.
		Map<String,Object> loading = getMap(true, "", false);
		hmLista = new Map[]{loading};
		mioAdapter = new MioAdapter(act, R.layout.riga, hmLista);
		mioAdapter.scrollText(PropsUtil.getPropBoolean(sPathProps, getString(R.string.p_lists_scroll)));
		lvLista.setAdapter(mioAdapter);
		String title = currFile.getAbsolutePath();
		tvPath.setText(title);
		tvPath.setSelected(true);
		// Thread per caricare l'elenco dei file
		final String path = currFile.getAbsolutePath();
		thLista = new Thread(new Runnable(){
			public void run() {
				// listFiles runs off the UI thread. The result is taken up on the thread that owns
				// the ListView, through mioHandler, and only if no later listing has started.
				final Thread th = Thread.currentThread();
				final Map<String,Object>[] lista = listFiles(path, PropsUtil.getPropBoolean(sPathProps, act.getString(R.string.p_showOnlyDirsMP3)));
				final MioAdapter adapter = new MioAdapter(act, R.layout.riga, lista);
				adapter.scrollText(PropsUtil.getPropBoolean(sPathProps, act.getString(R.string.p_lists_scroll)));
				mioHandler.post(new Runnable(){
					public void run() {
						if(thLista != th) return;
						hmLista = lista;
						mioAdapter = adapter;
						lvLista.setAdapter(mioAdapter);
					}});
			}});
		thLista.start();
	}
	
	/**
	 * Returns null when the path does not exist; otherwise the rows for readable, non-hidden
	 * entries that pass mioFilter, plus a ".." row everywhere except the storage root.
	 */
	private Map<String, Object>[] listFiles(String path, boolean bOnlyMp3){
		HashMap<String, Object>[] list = null;
		long timeStart = System.currentTimeMillis();
		// Cleared at the start so a progress dialog opened during this listing is closed at its
		// end.
		closeProgress = false;
		File f = new File(path);
		if(!f.exists()){
			Log.e(APP, "Errore path inesistente! " + path);
			return list;
		}
		List<Map<String, Object>> lista = new ArrayList<Map<String, Object>>(); 
		// Crea il link all'indietro
		if(!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
			Map<String, Object> mBack = getMap(false, "..", false); 
			lista.add(mBack);
		}
		File[] files = f.listFiles(new mioFilter());
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if(!file.isHidden() && file.canRead()){
				addFileToLista(lista, file, bOnlyMp3, timeStart);				
			}
		}
		// Sorting puts the ".." row and the directories before the files.
		Collections.sort(lista, new MapComparator());
		list = new HashMap[lista.size()];
		lista.toArray(list);
		if(closeProgress) BoxDialog.closeProgress();
		return list;
	}
	
	/**
	 * Aggiunge il file alla lista passata controllando che sia un mp3 o una dir
	 */
	private void addFileToLista(List<Map<String, Object>> lista, File file, boolean bOnlyMp3, long timeStart){
		// mp3 files always appear; directories appear always in show-all mode, and in mp3 mode
		// only when the cache or a fresh scan says they hold mp3s.
		if(file.isFile() && FileUtil.isMP3(file.getName())){
			lista.add(getMap(file.isFile(), FileUtil.getFileName(file.getName()), false));
		} else if (file.isDirectory()){
			if(!bOnlyMp3){
				lista.add(getMap(file.isFile(), FileUtil.getDirName(file.getName()), false));
			} else {
				// A cache entry has the form "<boolean>|<lastModified>", e.g. "false|12345" parses
				// to time 12345 and verdict false; it is reused only while the stored time equals
				// the directory's current lastModified, otherwise the directory is rescanned and
				// the entry rewritten.
				String sdir = PropsUtil.getProp(sPathDirsMp3, file.getAbsolutePath());
				if(sdir == null){
					boolean b = isDirMp3(file.getAbsoluteFile(), 0, timeStart);
					PropsUtil.setProp(sPathDirsMp3, file.getAbsolutePath(), Boolean.toString(b)+"|"+file.lastModified());
					if(b) lista.add(getMap(file.isFile(), FileUtil.getDirName(file.getName()), false));
				} else {
					long time = Long.parseLong(sdir.substring(sdir.indexOf("|")+1));
					if(time == file.lastModified()){
						boolean b = Boolean.parseBoolean(sdir.substring(0, sdir.indexOf("|"))); 
						if(b) lista.add(getMap(file.isFile(), FileUtil.getDirName(file.getName()), false));
					} else {
						Log.d(APP, "Ricarico dir " + file.getAbsolutePath());
						boolean b = isDirMp3(file.getAbsoluteFile(), 0, timeStart);
						PropsUtil.setProp(sPathDirsMp3, file.getAbsolutePath(), Boolean.toString(b)+"|"+file.lastModified());
						if(b) lista.add(getMap(file.isFile(), FileUtil.getDirName(file.getName()), false));						
					}
				}
			}
		}		
	}
	
	/**
	 * isfile decides the icon, the sort group and how clicks and the context menu resolve the
	 * label back to a path.
	 */
	private Map<String,Object> getMap(boolean file, String testo, boolean checked){
		Map<String, Object> map = new HashMap<String, Object>(); 
		if(file){
			map.put("riga_img", R.drawable.note);		
		}else{
			map.put("riga_img", R.drawable.folder);					
		}
		map.put("testo", testo);
		map.put("check", checked);
		map.put("isfile", file);
		return map; 		
	}
	
	/**
	 * La directory e' una dir da mostrare in base ai parametri?<br>
	 * Viene ricorsivamente cercato il primo mp3 fino ad una determinata profondita'.
	 * L'eleenco e i risultati sono salvati in un props in modo da non dover calcolare ogni volta
	 * per questo controlla anche l'ultima modifica<br>
	 * Se la scansione impiega > 500 mills visualizza il progress
	 */
	private boolean isDirMp3(File file, int level, long timeStart){
		if(!closeProgress && System.currentTimeMillis() - timeStart > 500){
			closeProgress = true;
			BoxDialog.showProgress(act, APP_NAME, "Loading...", true);
		}
		File[] lista = file.listFiles();
		if(lista == null || lista.length == 0) return false;
		if(level >= 6) return true; // profondita' max elevata
		for (int i = 0; i < lista.length; i++) {
			File f = lista[i];
			if(f.isDirectory()){
				boolean b = isDirMp3(f, level + 1, timeStart); 
				PropsUtil.setProp(sPathDirsMp3, f.getAbsolutePath(), Boolean.toString(b)+"|"+f.lastModified());
				if(b) return true;
			} else if(f.isFile() && FileUtil.isMP3(f.getName())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only checked rows count: a checked directory adds every mp3 beneath it, a checked file is
	 * resolved by trying ".mp3" then ".MP3" and added only when it is readable.
	 */
	private ArrayList<String> getSelected(){
		ArrayList<String> lista = new ArrayList<String>();
		String currPath = currFile.getAbsolutePath() + File.separator;
		Map<String,Object> props[] = mioAdapter.getProps();
		for (Map<String,Object> prop : props) {
			if((Boolean)prop.get("check")){
				File f = new File(currPath+prop.get("testo"));
				if(f.exists() && f.isDirectory()){
					List<String> listdir = getListaMP3ForDir(f);
					lista.addAll(listdir);
				} else {
					File f1 = new File(currPath + prop.get("testo")+".mp3");
					if(!f1.exists()) f1 = new File(currPath + prop.get("testo")+".MP3");
					if(f1.exists() && f1.canRead()){
						lista.add(f1.getAbsolutePath());
					}				
				}
			}
		}
		return lista;
	}
	
	/**
	 * Recurses with no depth limit and keeps the order of listFiles, so callers sort when they
	 * need an order.
	 */
	private List<String> getListaMP3ForDir(File f){
		List<String> lista = new ArrayList<String>();
		File[] files = f.listFiles();
		for(int i = 0; i < files.length; i++){
			if(files[i].exists() && files[i].canRead()){
				if(files[i].isDirectory()){
					lista.addAll(getListaMP3ForDir(files[i]));
				} else if(FileUtil.isMP3(files[i].getName())) {
					lista.add(files[i].getAbsolutePath());
				}
			}
		}
		return lista;				
	}
	
	
	// *******************************************************
	// metodi condivisi per la gestione delle playlist
	// *******************************************************
	
	static void writePlaylistToChoose(final Context context, final String sPath, List<String> lista){
		final String[] plays = getPlaylists(sPath, true);
		final List<String> lista2 = (List<String>)((ArrayList<String>)lista).clone();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(plays, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if(plays[item].equals("New playlist")){
		    		AlertDialog.Builder b2 = new AlertDialog.Builder(context);
		    		b2.setTitle("Playlist name");
		    		final EditText et = new EditText(context);
		    		et.setLines(1);
		    		et.setSingleLine();
		    		et.setMaxLines(1);
		    		b2.setView(et);
		    		b2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				String val = et.getText().toString();
		    				if(val.length() > 0){
		    					writePlaylist(lista2, sPath, val, false, context, false);		    					
		    				}
		    				dialog.dismiss();
		    			}
		    			});
		    		AlertDialog alert = b2.create();
		    		alert.show();
		    	} else {
		    		writePlaylist(lista2, sPath, plays[item], true, context, false);		    		
		    	}
		        dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();			
	}


	/**
	 * Lists the ".pl" files in sPath in any case and maps each through FileUtil.getFileName;
	 * callers pass these names to writePlaylist and deletePlaylist, which append ".pl" again. With
	 * bNewPlaylist "New playlist" is put first; without it and with no files, the empty or null
	 * result passes through unchanged.
	 */
	static String[] getPlaylists(final String sPath, boolean bNewPlaylist){
		String[] plays = (new File(sPath)).list(new mioExtFilter("pl"));
		if(plays == null || plays.length == 0){
			if(bNewPlaylist){ plays = new String[]{"New playlist"}; }
		} else {
			List<String> l = Arrays.asList(plays);
			ArrayList<String> al = new ArrayList<String>();
			al.addAll(l);
			for(int i = 0; i < al.size(); i++){
				al.set(i, FileUtil.getFileName(al.get(i)));
			}
			if(bNewPlaylist) al.add(0, "New playlist");
			plays = new String[al.size()];
			al.toArray(plays);
		}
		return plays;
	}


	/**
	 * Two dialogs: pick a playlist, then confirm; the file sPath + name + ".pl" is deleted and a
	 * toast reports the outcome; with no playlists nothing is shown.
	 */
	static void deletePlaylist(final String sPath, final Context context){
		final String[] plays = getPlaylists(sPath, false);
		if(plays != null && plays.length != 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setItems(plays, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
		    		AlertDialog.Builder b2 = new AlertDialog.Builder(context);
		    		b2.setMessage("Are you sure to delete playlist "+plays[item]+" ?");
		    		b2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				File f = new File(sPath+plays[item]+".pl");
		    				boolean del = false;
		    				if(f.exists()) del = f.delete();
		    				if(del){
		    					Toast.makeText(context, "Playlist "+plays[item]+" deleted!", Toast.LENGTH_SHORT).show();
		    				} else {
		    					Toast.makeText(context, "Error delete playlist "+plays[item], Toast.LENGTH_SHORT).show();
		    				}
		    				dialog.dismiss();
		    			}
		    			});
		    		b2.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.dismiss();
		    			}
		    			});
		    		AlertDialog alert = b2.create();
		    		alert.show();
			        dialog.dismiss();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();			
		}
	}
	
	
	/**
	 * Scrive una playlist nella cartella passata; se la playlist
	 * esiste viene concatenata o cancellata
	 */
	static void writePlaylist(List<String> lista, String sPath, String name, boolean append, Context context, boolean overwrite){
		boolean bAdded = false;
		String sf = sPath + name + ".pl";
		List<String> listaOld = lista;
		Log.d(APP, "writePlaylist "+name+" list:"+ lista.size());
		File f = new File(sf);
		if(f.exists()){
			if(append){
				// aggiungo in coda l'elenco
				listaOld = getPlaylist(sf);
				for(int i = 0; i < lista.size(); i++){
					if(!listaOld.contains(lista.get(i))){
						listaOld.add(lista.get(i));
						bAdded = true;
					}
				}
			} else {
				if(!overwrite){
					Toast.makeText(context, "Playlist "+name+" already exists!", Toast.LENGTH_SHORT).show();
					return;
				} else {
					f.delete();
				}
			}
		} 
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
			for(String el : listaOld){
				bw.write(el);
				bw.newLine();
			}
			bw.flush();
			bw.close();
			if(append && !bAdded)
				Toast.makeText(context, "Nothing added to the playlist "+name, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(context, "Wrote playlist "+name, Toast.LENGTH_SHORT).show();
		} catch (IOException ioe){
			Log.e(APP, "Errore write "+sf+" "+lista.size()+" "+append+" exc:"+ioe.toString());
			Toast.makeText(context, "Error writing playlist "+name, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Legge un file con l'indicazione dei file da riprodurre
	 * @param sFile file da leggere con l'elenco degli mp3 da leggere
	 * @return l'elenco di mp3 da leggere
	 */
	static ArrayList<String> getPlaylist(String sFile){
		ArrayList<String> lista = new ArrayList<String>();
		File f = new File(sFile);
		if(f.exists()){
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
				while(br.ready()){
					lista.add(br.readLine());
				}				
				br.close();
			} catch (IOException ioe){
				Log.e(APP, "getPlaylist file:"+sFile+" exc:"+ioe.toString());
			}
		}
		return lista;
	}
	
	
	/**
	 * Directories sort before files and each group compares labels upper-cased, e.g. dir "b", file
	 * "A", dir "a" sort as a, b, A.
	 */
	private class MapComparator implements Comparator{ 
		public int compare(Object o1, Object o2) {
			Map map1 = (Map)o1;
			Map map2 = (Map)o2;
			boolean isfile1 = (Boolean)map1.get("isfile");
			boolean isfile2 = (Boolean)map2.get("isfile");
			String s1 = (String)map1.get("testo");
			String s2 = (String)map2.get("testo");
			return (isfile1 && !isfile2) ? 1 :
					(!isfile1 && isfile2) ? -1 : 
					s1.toUpperCase().compareTo(s2.toUpperCase());
		} 
	}
	
	/**
	 * The checkbox state lives in the row maps, not in the views, so recycled rows show the right
	 * state and getSelected reads it from props.
	 */
	private class MioAdapter extends ArrayAdapter<Map<String,Object>> { 
		Context cContext;
		int layoutResource;
		Map<String,Object>[] props;
		private boolean bScroll = false;
		
		public MioAdapter(Context context, int resource, Map<String,Object>[] objects) {
			super(context, resource, objects);
			cContext = context;
			layoutResource = resource;
			props = objects;
		} 
		public View getView(final int position, View convertView, ViewGroup parent){
			// Row views are recycled through convertView, so every field is set again on each
			// bind.
			View row = convertView;
			if(row == null){
				LayoutInflater inflater = ((Activity)cContext).getLayoutInflater();
				row = inflater.inflate(layoutResource, parent, false);
			}
			ImageView image = (ImageView)row.findViewById(R.id.riga_img);
			image.setImageResource((Integer)props[position].get("riga_img"));
			
			TextView desc = (TextView)row.findViewById(R.id.testo);
			desc.setText((String)props[position].get("testo"));
			// The squeeze setting is read on each bind: middle truncation when on, marquee
			// otherwise; a marquee only scrolls while the view is selected, which bScroll
			// controls.
			if(PropsUtil.getPropBoolean(sPathProps, getString(R.string.p_lists_squeeze))){
				desc.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			} else {
				desc.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			}
			desc.setSelected(bScroll);
			
			CheckBox check = (CheckBox)row.findViewById(R.id.check);
			check.setChecked((Boolean)props[position].get("check"));
			// The position goes in the tag so the listener writes a tap back into the matching row
			// map; the isShown check limits writes to a box that is on screen.
			check.setTag(position);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(buttonView.isShown()){
						int pos = (Integer)buttonView.getTag();
						Log.d(APP, "click pos:"+pos+" val:"+isChecked+" vis:"+buttonView.isShown());
						props[pos].put("check", isChecked);					
					}
				}});
			return row;
		}
		public Map<String, Object>[] getProps() { return props; }
		public void setProps(Map<String, Object>[] props) { this.props = props; }
		public void scrollText(boolean b){ bScroll = b; }	
	}
	

	static class mioExtFilter implements FilenameFilter{
		private String ext = null;
		public mioExtFilter(String ext) { this.ext = ext; }
		public boolean accept(File dir, String name) {
			// Accepts names longer than the extension plus its dot that end in "." + ext in any
			// case, e.g. with "mp3" "a.MP3" (5 chars) passes and ".mp3" (4 chars) fails.
			return name != null && name.length() > ext.length()+1 && name.substring(name.length()-(ext.length()+1)).equalsIgnoreCase("."+ext);
		}
	}

	
	private class mioFilter implements FilenameFilter{
		/**
		 * With a non-empty filter, a name longer than four characters with a dot after its first
		 * character is kept only when the part before its last dot contains the filter in any
		 * case; "Rock Live.mp3" passes "rock", "jazz.mp3" fails, and names without such a dot
		 * always pass.
		 */
		public boolean accept(File dir, String name) {
			if(filtro.length() > 0){
				// faccio il controllo sugli mp3 da cercare rispetto al filtro
				if(name != null && name.length() > 4){
					int i = name.lastIndexOf(".");
					if(i > 0){
						String base = name.substring(0, i);
						if(base.toUpperCase().indexOf(filtro.toUpperCase()) >= 0){ 
							return true;
						} else {
							return false;
						}
					}
				}
			}
			return true;
		}
	}

	
}
