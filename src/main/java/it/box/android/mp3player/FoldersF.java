/*
 * Browses folders under a configurable root, listing subfolders and mp3 files with checkboxes, and
 * hands the chosen mp3 paths back to the hosting activity as a "Play" result or saves them into
 * ".pl" playlist files. Each call to loadDirs sets currFile, shows a placeholder row and starts a
 * listFilesAsync task; the task reads currFile and the name filter, builds row maps, sorts them
 * and installs a new MioAdapter. When the "only dirs with mp3" setting is on, each folder's
 * verdict is cached in the sPathDirsMp3 props file as "found|lastModified" and recomputed once the
 * folder's modification time changes. File rows are turned back into paths by adding ".mp3" or
 * ".MP3" to the row text. The static helpers store a playlist as one path per line in sPath + name
 * + ".pl".
 */
package it.box.android.mp3player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment handles its own list clicks and the select-all checkbox, so both are registered
 * with this same instance.
 */
public class FoldersF extends Fragment implements OnItemClickListener,
		OnCheckedChangeListener {
	private TextView tvPath;
	private ListView lvLista;
	private CheckBox cbAll;
	private EditText etFiltro;
	
	private final static String APP = "BOXMP3PLAYER-CHOOSESONGS";
	private final static String MENU_SHOW_MP3 = "Show only dirs with mp3";
	private final static String MENU_SHOW_ALL = "Show all dirs";
	private final static String APP_NAME = "Box MP3 Player";
	private Activity act = null;
	private String sPathApp = null;
	private String sPathProps = null;
	private String sPathDirsMp3 = null;
	private File rootPath = null;
	private File currFile = null;
	/**
	 * Rows now shown, each a map with keys riga_img, testo, check and isfile; the adapter gets
	 * this same array, so select-all writes reach the visible rows.
	 */
	private Map<String, Object>[] hmLista = null;
	private MioAdapter mioAdapter = null;
	/**
	 * Case-insensitive substring that mioFilter checks against each listed name; an empty string
	 * turns filtering off.
	 */
	private String filtro = "";
	/**
	 * Set by the first ".." at the root; a second ".." in a row finishes the activity, and any
	 * other move clears it.
	 */
	private boolean bQuit = false;
	private Thread thLista = null;
	private Handler mioHandler = new Handler();
	/**
	 * Newest listing task; it is cancelled before a newer one starts and when the fragment is
	 * destroyed.
	 */
	private listFilesAsync lFAsync = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(APP, "onCreate");
		// Without this flag onCreateOptionsMenu is never called for the fragment.
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.act = getActivity();
		
		// The fragment must be created with an arguments Bundle holding the app folder, the
		// settings file and the mp3-folder cache file paths.
		Bundle b = this.getArguments();
		this.sPathApp   = b.getString("sPathApp");
		this.sPathProps = b.getString("sPathProps");
		this.sPathDirsMp3 = b.getString("sPathDirsMp3");
		
		View v = inflater.inflate(R.layout.choose_songs, container, false);
		
		this.tvPath = (TextView) v.findViewById(R.id.cs_path);
		this.lvLista = (ListView) v.findViewById(R.id.lista);
		this.lvLista.setOnItemClickListener(this);
		this.registerForContextMenu(this.lvLista);
		
		this.cbAll = (CheckBox) v.findViewById(R.id.chkAll);
		this.cbAll.setOnCheckedChangeListener(this);
		
		this.etFiltro = (EditText) v.findViewById(R.id.filtro);
		// Each edit re-lists the same folder with the new filter; by the time the user types, the
		// listing started below has already set currFile.
		this.etFiltro.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				Log.d(APP, "afterTextChanged " + s);
				FoldersF.this.filtro = s.toString();
				FoldersF.this.loadDirs(FoldersF.this.currFile.getAbsolutePath(), true);
			}
		});
		
		// If no root is saved yet, the external storage folder is used and saved.
		String sRoot = PropsUtil.getProp(this.sPathProps, "rootPath");
		if (sRoot == null || sRoot.equals("")) {
			sRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			Log.d(APP, "scrivo rootPath:" + sRoot);
			PropsUtil.setProp(this.sPathProps, "rootPath", sRoot);
		}
		this.rootPath = new File(sRoot);
		// A saved root that no longer exists is replaced by the external storage folder, and the
		// setting is overwritten.
		if (!this.rootPath.exists()) {
			sRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			PropsUtil.setProp(this.sPathProps, "rootPath", sRoot);
			this.rootPath = new File(sRoot);
		}
		
		long start = System.currentTimeMillis();
		// If the fragment already has a current folder from an earlier view, the existing adapter
		// and path are put back instead of listing again.
		if (this.currFile == null) {
			this.startLoadDirs(true);
		} else {
			this.lvLista.setAdapter(this.mioAdapter);
			this.tvPath.setText(this.currFile.getAbsolutePath());
		}
		// The listing runs in the background, so this time covers only starting the task.
		Log.d(APP, "loadDir time(mills):" + (System.currentTimeMillis() - start));
		
		
		if (PropsUtil.getPropBoolean(this.sPathProps, this.getString(R.string.p_showOnlyDirsMP3)) == false) {
			String msg = "To browse dirs with songs choose '" + MENU_SHOW_MP3 + "' from the menu!";
			Toast.makeText(this.act, msg, Toast.LENGTH_LONG).show();
		}
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(APP, "onCreateOptionsMenu");
		// Item 1 shows the action that switches the setting, so its title is the opposite of the
		// saved value.
		if (PropsUtil.getPropBoolean(this.sPathProps, this.getString(R.string.p_showOnlyDirsMP3)) == false) {
			menu.add(0, 1, 1, MENU_SHOW_MP3);
		} else {
			menu.add(0, 1, 1, MENU_SHOW_ALL);
		}
		menu.add(0, 2, 2, this.getString(R.string.menu_cs_rebuild));
		menu.add(0, 3, 3, this.getString(R.string.menu_cs_play));
		menu.add(0, 4, 4, this.getString(R.string.menu_cs_root));
		menu.add(0, 5, 5, this.getString(R.string.menu_cs_add_playlist));		
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title against string resources; only the show toggle goes by id,
		// because its title changes.
		if (item.getTitle().equals(this.getString(R.string.menu_cs_rebuild))) {
			// Rebuild drops the whole folder cache, then lists again from the root so the cache
			// refills.
			boolean b = PropsUtil.deleteProps(this.sPathDirsMp3);
			Log.d(APP, "Delete file " + this.sPathDirsMp3 + "? " + b);
			this.startLoadDirs(true);
			
		} else if (item.getTitle().equals(this.getString(R.string.menu_cs_add_playlist))) {
			ArrayList<String> sel = this.getSelected();
			// The list is sorted so that paths are added to the playlist in path order.
			Collections.sort(sel);
			if (sel != null && sel.size() != 0) {
				FoldersF.writePlaylistToChoose(this.act, this.sPathApp, sel);
			} else {
				Toast.makeText(this.act, this.getString(R.string.msg_cs_no_files_to_add), Toast.LENGTH_SHORT).show();
			}

		} else if (item.getTitle().equals(this.getString(R.string.menu_cs_play))) {
			ArrayList<String> sel = this.getSelected();
			if (sel != null && sel.size() != 0) {
				// The sorted paths go back to the activity as a "Play" result starting at index 0,
				// and the activity is closed.
				String[] lista = new String[sel.size()];
				sel.toArray(lista);
				Arrays.sort(lista);
				Intent i = new Intent("Play");
				i.putExtra("Lista", lista);
				i.putExtra("Position", 0);
				act.setResult(Activity.RESULT_OK, i);
				act.finish();
			} else {
				Toast.makeText(this.act, this.getString(R.string.msg_cs_no_files_to_add), Toast.LENGTH_SHORT).show();
			}
			
		} else if (item.getItemId() == 1) {
			// If the title said "Show all dirs", mp3-only was on and is now turned off; otherwise
			// it is turned on. The current folder is then listed again.
			boolean bMp3 = false;
			if (item.getTitle().equals(MENU_SHOW_ALL)) {
				item.setTitle(MENU_SHOW_MP3);
			} else {
				bMp3 = true;
				item.setTitle(MENU_SHOW_ALL);
			}
			PropsUtil.setProp(this.sPathProps, this.getString(R.string.p_showOnlyDirsMP3), bMp3);
			this.startLoadDirs(false);
			
		} else if (item.getTitle().equals(this.getString(R.string.menu_cs_root))) {
			changeRoot();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		// The row's text is read from the clicked view, not from the row map.
		String testo = ((TextView)itemView.findViewById(R.id.testo)).getText().toString();
		Log.d(APP, "Click >" + testo +"<");
		
		if (testo.equals("..")) {
			this.loadDirs("..");
		} else {
			// A name that is an existing folder is opened; otherwise it is taken as a song and
			// tried with ".mp3", then ".MP3", and the click is ignored if neither exists.
			File tmp = new File(this.currFile.getAbsolutePath() + File.separator + testo);
			if (tmp.exists() && tmp.isDirectory()) {
				this.loadDirs(testo);
			} else {
				String f = this.currFile.getAbsolutePath() + File.separator + testo + ".mp3";
				if (!new File(f).exists()) {
					f = this.currFile.getAbsolutePath() + File.separator + testo + ".MP3";
					if (!new File(f).exists()) return;
				}
				Log.d(APP, "Play dir:" + this.currFile.getAbsolutePath() + " file:" + f);
				// The whole folder becomes the play list, and the clicked song sets the start
				// index. For /m with "B.MP3" and "a.mp3", case-sensitive sorting gives
				// ["/m/B.MP3", "/m/a.mp3"], so clicking "B" gives position 0.
				String[] lista = this.getMP3FilesFromDir(this.currFile.getAbsolutePath());
				if (lista != null && lista.length > 0) {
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

	private String[] getMP3FilesFromDir(String path) {
		File f = new File(path);
		// Matching the extension ignores case, and the names are sorted by plain case-sensitive
		// String order before the folder path is put in front.
		String[] lista = f.list(new mioExtFilter("mp3"));
		Arrays.sort(lista);
		for (int i = 0; i < lista.length; i++) {
			lista[i] = path + File.separator + lista[i];
		}
		
		return lista;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every row except ".." takes the new state, then the list is redrawn from the same maps.
		for (int i = 0; i < this.hmLista.length; i++) {
			if (!this.hmLista[i].get("testo").equals("..")) {
				this.hmLista[i].put("check", isChecked);
			}
		}
		this.mioAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		this.act.getMenuInflater().inflate(R.menu.choosesongs, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position indexes the adapter's props array, which is the same array as the rows
		// shown.
		int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		Map<String, Object> prop = this.mioAdapter.getProps()[pos];
		Log.d(APP, "Menu " + item.getTitle() + " " + pos + " " + prop.get("testo"));
		if (prop.get("testo").equals("..")) return true; 
		
		ArrayList<String> sel = new ArrayList<String>();
		// A song row resolves to one path, tried with ".mp3" and then ".MP3"; a folder row
		// collects every mp3 below it.
		if ((Boolean)prop.get("isfile") == true) {
			//TODO scegliere correttamente l'estensione del file
			File f = new File(this.currFile.getAbsolutePath() + File.separator + prop.get("testo") + ".mp3");
			if (!f.exists()) {
				f = new File(this.currFile.getAbsolutePath() + File.separator + prop.get("testo") + ".MP3");
			}
			if (!f.exists()) return true;
			sel.add(f.getAbsolutePath());
		} else {
			sel = this.getListaMP3ForDir(new File(this.currFile.getAbsolutePath() + File.separator + prop.get("testo")));
		}
		if (sel == null || sel.size() == 0) { 
			Toast.makeText(this.act, this.getString(R.string.msg_cs_m_no_files), Toast.LENGTH_SHORT).show();		
			return true;
		}
		// Add opens the playlist chooser, Play returns the sorted paths starting at 0, and Info
		// shows the song's details.
		switch (item.getItemId()) {
			case R.id.menu_cs_add:
				FoldersF.writePlaylistToChoose(this.act, this.sPathApp, sel);				
				return true;
			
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
				
			case R.id.menu_cs_info:
				// A song's path is the one resolved above, with its .mp3 or .MP3 extension.
				SongsF.info(this.act, (Boolean) prop.get("isfile") ? sel.get(0) : this.currFile.getAbsolutePath() + File.separator + prop.get("testo") + ".mp3");
				return true;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Cancelling stops the background walk and keeps onPostExecute from setting a new adapter.
		if (this.lFAsync != null) this.lFAsync.cancel(true);
		super.onDestroy();
	}

	private void startLoadDirs(boolean root) {
		// Saves the static PropsUtil.WRITE_ALWAYS flag and clears it while loadDirs starts the
		// listing, then writes the cache file once with writeProps and puts the flag back.
		boolean bSave = PropsUtil.WRITE_ALWAYS;
		PropsUtil.WRITE_ALWAYS = false;
		// With root false the current folder is listed again by absolute path, for example after
		// the mp3-only setting changes; otherwise listing starts at rootPath.
		if (!root && this.currFile != null) {
			this.loadDirs(this.currFile.getAbsolutePath(), true);
		} else {
			this.loadDirs("");
		}
		PropsUtil.writeProps(this.sPathDirsMp3);
		PropsUtil.WRITE_ALWAYS = bSave;
	}
	
	/**
	 * The name is taken relative to currFile; "" means the root and ".." means the parent folder.
	 */
	void loadDirs(String dir) {
		this.loadDirs(dir, false);
	}
	private void loadDirs(String dir, boolean absolute) {
		String s;
		Log.d(APP, "loadDirs:" + dir);
		// Resolves the target folder. For example, with currFile /sdcard/Music, "Rock" gives
		// /sdcard/Music/Rock, ".." gives /sdcard, and an absolute call uses dir as given. Before
		// any folder is set, the root is always used.
		if (dir.length() == 0 || this.currFile == null) {
			s = this.rootPath.getAbsolutePath();
		} else if (dir.equals("..")) {
			if (this.currFile.getAbsolutePath().equals(this.rootPath.getAbsolutePath())) {
				if (this.bQuit) {
					this.act.finish();
					return;
				}
				this.bQuit = true;
				Toast.makeText(this.act, this.getString(R.string.msg_back), Toast.LENGTH_SHORT).show();
				return;
			}
			s = this.currFile.getParentFile().getAbsolutePath();
		} else if (absolute) {
			s = dir;
		} else {
			s = this.currFile.getAbsolutePath() + File.separator + dir;
		}
		this.bQuit = false;
		this.currFile = new File(s);
		// A target that does not exist falls back to the root.
		if (!this.currFile.exists()) this.currFile = this.rootPath;
		
		// A single empty-named row stands in while the task builds the real list.
		Map<String, Object> loading = this.getMap(true, "", false);
		this.hmLista = new Map[]{loading};
		this.mioAdapter = new MioAdapter(this.act, R.layout.riga, this.hmLista);
		this.mioAdapter.scrollText(PropsUtil.getPropBoolean(this.sPathProps, this.getString(R.string.p_lists_scroll)));
		this.lvLista.setAdapter(this.mioAdapter);
		
		String title = this.currFile.getAbsolutePath();
		try {
			this.tvPath.setText(title);
		} catch (Exception e) {
			Log.e(APP, "Errore loadDirs setText dir:" + dir + " text:" + title);
			this.tvPath.setText("???");
		}
		// Selecting the path view lets a marquee ellipsis scroll, if the layout sets one.
		this.tvPath.setSelected(true);
		
		// The task reads currFile when it runs, so currFile must already hold the new directory
		// here. A listing still running for an earlier directory or filter is cancelled.
		if (this.lFAsync != null) this.lFAsync.cancel(true);
		this.lFAsync = new listFilesAsync(this.act);
		this.lFAsync.execute();
		
	}
	
	/**
	 * The icon and the isfile flag both follow the file argument; testo is the text shown and
	 * later used to rebuild the path.
	 */
	private Map<String, Object> getMap(boolean file, String testo, boolean checked) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (file) {
			map.put("riga_img", R.drawable.note);
		} else {
			map.put("riga_img", R.drawable.folder);
		}
		map.put("testo", testo);
		map.put("check", checked);
		map.put("isfile", file);
		return map;
	}
	
	/*
	 * Lista dei file mp3 da tornare al player 
	 */
	private ArrayList<String> getSelected() {
		ArrayList<String> lista = new ArrayList<String>();
		String currPath = this.currFile.getAbsolutePath() + File.separator;
		Map<String, Object>[] props = this.mioAdapter.getProps();
		for (Map<String, Object> prop : props) {
			if (((Boolean)prop.get("check")) == true) {
				//aggiungo i file della dir
				File f = new File(currPath + prop.get("testo"));
				if (f.exists() && f.isDirectory() == true) {
					ArrayList<String> listdir = this.getListaMP3ForDir(f);
					lista.addAll(listdir);
				} else {
					String file = currPath + prop.get("testo") + ".mp3";
					File f1 = new File(file);
					if (!f1.exists()) {
						file = currPath + prop.get("testo") + ".MP3";
						f1 = new File(file);
					}
					if (f1.exists() && f1.canRead()) lista.add(f1.getAbsolutePath());
				}
			}
		}
		return lista;
	}

	/*
	 * Lista di mp3 in una cartella in modo ricorsivo
	 */
	private ArrayList<String> getListaMP3ForDir(File f) {
		ArrayList<String> lista = new ArrayList<String>();
		File[] files = f.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].exists() && files[i].canRead()) {
				if (files[i].isDirectory()) {
					lista.addAll(this.getListaMP3ForDir(files[i]));
				} else if (FileUtil.isMP3(files[i].getName())) {
					lista.add(files[i].getAbsolutePath());
				}
			}
		}
		return lista;
	}
	
	/**
	 * The dialog starts with the current root. Empty input is ignored, a path that does not exist
	 * shows a toast, and a valid one is saved and listed from the top.
	 */
	private void changeRoot() {
		AlertDialog.Builder build = new AlertDialog.Builder(this.act);
        build.setTitle("Type the path for the song's root");
        final EditText et = new EditText(this.act);
        et.setText(this.rootPath.getAbsolutePath());
        et.setLines(1);
        et.setSingleLine();
        et.setMaxLines(1);
        build.setView(et);
        build.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String val = et.getText().toString();
				if (val.length() > 0) {
					File f = new File(val);
					if (f.exists()) {
						Log.d(APP, "change root:" + val);
						FoldersF.this.rootPath = f;
						PropsUtil.setProp(FoldersF.this.sPathProps, "rootPath", val);
						FoldersF.this.startLoadDirs(true);
					} else {
						Toast.makeText(FoldersF.this.act, "Path not valid!", Toast.LENGTH_SHORT).show();
					}	
				}
				dialog.dismiss();
			}
		});
        
        AlertDialog alert = build.create();
        alert.show();
	}
	
	/**
	 * The progress dialog is made up front but shown only through publishProgress, once a cache
	 * check has taken more than 500 ms.
	 */
	private class listFilesAsync extends AsyncTask<Void, Void, Void>  {
		private Activity myAct = null;
		private ProgressDialog dialog = null;
		private Map<String, Object>[] hmListaTmp = null;

		public listFilesAsync(Activity act) {
			this.myAct = act;
			this.dialog = new ProgressDialog(this.myAct);
		}
		@Override
		protected Void doInBackground(Void... pars) {
			if (!isCancelled()) {
				this.hmListaTmp = this.listFiles(FoldersF.this.currFile.getAbsolutePath(), 
						PropsUtil.getPropBoolean(FoldersF.this.sPathProps, this.myAct.getString(R.string.p_showOnlyDirsMP3)));
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.d(APP, "onPostExecute");
			// Results are used only if the task was not cancelled and the folder existed; hmLista
			// gets a copy of the array, but the maps inside are the same objects.
			if (!isCancelled() && this.hmListaTmp != null) {
				FoldersF.this.hmLista = this.hmListaTmp.clone();
				FoldersF.this.mioAdapter = new MioAdapter(FoldersF.this.act, R.layout.riga, FoldersF.this.hmLista);
				FoldersF.this.mioAdapter.scrollText(PropsUtil.getPropBoolean(FoldersF.this.sPathProps, FoldersF.this.getString(R.string.p_lists_scroll)));
				FoldersF.this.lvLista.setAdapter(FoldersF.this.mioAdapter);
			}
			if (this.dialog.isShowing()) this.dialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the dialog is closed here.
			if (this.dialog.isShowing()) this.dialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the main thread after publishProgress, which is the only place the dialog is
			// shown.
			if (!this.dialog.isShowing() && !this.isCancelled()) {
		        this.dialog.show();
			}
		}

		private Map<String, Object>[] listFiles(String path, boolean bOnlyMp3) {
			HashMap<String, Object>[] list = null;
			long timeStart = System.currentTimeMillis();
			File f = new File(path);
			if (!f.exists()) {
				Log.e(APP, "Errore path inesistente! " + path);
			} else {
				List<Map<String, Object>> lista = new ArrayList<Map<String, Object>>();
				// Every folder except the root gets a ".." row.
				if (!path.equals(FoldersF.this.rootPath.getAbsolutePath())) lista.add(FoldersF.this.getMap(false, "..", false));
				
				// The name filter is applied while listing; hidden or unreadable entries are
				// dropped in the loop.
				File[] files = f.listFiles(FoldersF.this.new mioFilter());
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						// controllo se il task è cancellato
						if (this.isCancelled()) {
							break;
						}
						File file = files[i];
						if (!file.isHidden() && file.canRead() == true) {
							addFileToLista(lista, file, bOnlyMp3, timeStart);
						}
					}
				}
				// Folders come before files, and names are compared without case.
				Collections.sort(lista, FoldersF.this.new MapComparator());
				list = new HashMap[lista.size()]; 
				lista.toArray(list);
			}
			return list;
		}
		
		private void addFileToLista(List lista, File file, boolean bOnlyMp3, long timeStart) {
			// Mp3 files are always added whatever the setting; any other non-folder is dropped.
			if (file.isFile() && FileUtil.isMP3(file.getName())) {
				lista.add(FoldersF.this.getMap(file.isFile(), FileUtil.getFileName(file.getName()), false));
				return;
			}
			if (!file.isDirectory()) return;
			// With the setting off, every readable folder is shown without checking its contents.
			if (bOnlyMp3 == false) {
				lista.add(FoldersF.this.getMap(file.isFile(), FileUtil.getDirName(file.getName()), false));
				return;
			}
			// ricerca della dir
			String sdir = PropsUtil.getProp(FoldersF.this.sPathDirsMp3, file.getAbsolutePath());
			if (sdir == null) {
				boolean b = this.isDirMp3(file.getAbsoluteFile(), 0, timeStart);
				if (!this.isCancelled()) PropsUtil.setProp(FoldersF.this.sPathDirsMp3, file.getAbsolutePath(), Boolean.toString(b) + "|" + file.lastModified());
				if (b) lista.add(FoldersF.this.getMap(file.isFile(), FileUtil.getDirName(file.getName()), false));
			} else {
				long l = 0;
				try {
					// With a cached value of "true|12345", 12345 is compared to the folder's
					// lastModified; if they match, "true" is used without walking. A number that
					// cannot be parsed leaves 0, so any folder whose lastModified is not 0 is
					// walked again.
					l = Long.parseLong(sdir.substring(sdir.indexOf("|") + 1));
				} catch (NumberFormatException e) {
				}
				if (l == file.lastModified()) { // la dir non è stata modificata
					boolean b = Boolean.parseBoolean(sdir.substring(0, sdir.indexOf("|")));
					if (b) lista.add(FoldersF.this.getMap(file.isFile(), FileUtil.getDirName(file.getName()), false));
				} else { // la dir l'ho modificata
					Log.d(APP, "Ricarico dir " + file.getAbsolutePath());
					boolean b = this.isDirMp3(file.getAbsoluteFile(), 0, timeStart);
					if (!this.isCancelled()) PropsUtil.setProp(FoldersF.this.sPathDirsMp3, file.getAbsolutePath(), Boolean.toString(b) + "|" + file.lastModified());
					if (b) lista.add(FoldersF.this.getMap(file.isFile(), FileUtil.getDirName(file.getName()), false));
				}
			}			
		}
		
		/**
		 * Reports whether this directory or one of its subdirectories holds an mp3, stopping at
		 * the first hit. An empty or unlistable directory counts as false. Each subdirectory's
		 * answer is cached with the same "found|lastModified" format, so later visits skip the
		 * walk. A cancelled walk returns false and caches nothing.
		 */
		private boolean isDirMp3(File file, int level, long timeStart) {
			// mostro di attesa se sono passati più di x millisec
			if (!this.dialog.isShowing() && System.currentTimeMillis() - timeStart > 500) {
				this.publishProgress();
			}
			File[] lista = file.listFiles();
			if (lista == null || lista.length == 0) return false;
			
			// Depth cap: a non-empty folder six levels below the checked one counts as holding mp3
			// without being read. For example, A checked at level 0 makes A/1/2/3/4/5/6 return
			// true if it holds anything.
			if (level >= 6) return true;
			
			for (int i = 0; i < lista.length; i++) {
				// controllo se il task è cancellato
				if (this.isCancelled()) {
					return false;
				}

				File f = lista[i];
				if (f.isDirectory()) {
					boolean b = isDirMp3(f, level + 1, timeStart);
					if (!this.isCancelled()) PropsUtil.setProp(FoldersF.this.sPathDirsMp3, f.getAbsolutePath(), Boolean.toString(b) + "|" + f.lastModified());
					if (b) return true;
				} else if (f.isFile() && FileUtil.isMP3(f.getName())) {
					return true;
				}
			}
			return false;
		}

	}
	
	/**
	 * Draws rows from the props array it was given; row count and contents come from that same
	 * array.
	 */
	private class MioAdapter extends ArrayAdapter<Map<String, Object>> {

	    Context cContext;
	    int layoutResource;
	    Map<String, Object>[] props;
	    private boolean bScroll = false;

	    public MioAdapter(Context context, int resource, Map<String, Object>[] objects) {
	        super(context, resource, objects);
	        this.cContext = context;
	        this.layoutResource = resource;
	        this.props = objects;
	    }
	    
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View row = convertView;
	    	
	    	// Recycled row views are reused, and only missing ones are inflated.
	    	if (row == null) {
		    	LayoutInflater inflater = ((Activity) this.cContext).getLayoutInflater();
		    	row = inflater.inflate(this.layoutResource, parent, false);
	    	}
	    	
	    	ImageView image = (ImageView) row.findViewById(R.id.riga_img);
	    	image.setImageResource((Integer)this.props[position].get("riga_img"));
	    	
	    	TextView desc = (TextView) row.findViewById(R.id.testo);
	    	desc.setText((String) this.props[position].get("testo"));
	    	// The squeeze setting is read again for each row: on, long names are shortened in the
	    	// middle; off, they use a marquee.
	    	if (PropsUtil.getPropBoolean(FoldersF.this.sPathProps, FoldersF.this.getString(R.string.p_lists_squeeze))) {
		    	desc.setEllipsize(TruncateAt.MIDDLE);
	    	} else {
	    		desc.setEllipsize(TruncateAt.MARQUEE);
	    	}
	    	// Selection starts the marquee scroll, so the scroll setting decides whether names
	    	// scroll.
	    	desc.setSelected(this.bScroll);
	    	
	    	CheckBox check = (CheckBox) row.findViewById(R.id.check);
	    	check.setChecked((Boolean)this.props[position].get("check"));
	    	// The position goes in the tag so that the listener updates the map for the row the
	    	// view now shows.
	    	check.setTag(position);
	    	check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only a checkbox that is on screen writes its state back into the row map.
					if (buttonView.isShown() == true) {
						int pos = ((Integer)buttonView.getTag()).intValue();
						Log.d(APP, "click pos:" + pos + " val:" + isChecked + " vis:" + buttonView.isShown());
						MioAdapter.this.props[pos].put("check", isChecked);
					}
				}
			});
	    	
	    	return row;
	    }


		/**
		 * @return the props
		 */
		public Map<String, Object>[] getProps() {
			// Returns the live array, so callers that change a map change the rows shown.
			return this.props;
		}


		/**
		 * @param props the props to set
		 */
		public void setProps(Map<String, Object>[] props) {
			// Replaces only the array getView reads; ArrayAdapter still counts rows from the array
			// given to the constructor.
			this.props = props;
		}


		public void scrollText(boolean b) {
			this.bScroll = b;
		}
	}


	/**
	 * Any folder row sorts before any file row, and rows of the same kind sort by upper-cased
	 * name. For example, "..", "abc" and "Zed" give "..", "abc", "Zed"; ".." leads because '.'
	 * sorts before letters and digits.
	 */
	private class MapComparator implements Comparator
	{
	   public int compare(final Object o1, final Object o2)
	   {
		   Map map1 = (Map) o1;
		   Map map2 = (Map) o2;
		   boolean isfile1 = (Boolean)map1.get("isfile");
		   boolean isfile2 = (Boolean)map2.get("isfile");
		   String s1 = (String)map1.get("testo");
		   String s2 = (String)map2.get("testo");
		   if (isfile1 == true && isfile2 == false) { 
			 return 1;
		   } else if (isfile1 ==false && isfile2 == true) {
			 return -1;
		   } else {
		     return s1.toUpperCase().compareTo(s2.toUpperCase());
		   }
	   }
	}

	private class mioFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// The filter checks only names longer than four characters that have a dot after the
			// first character, comparing the part before the last dot. With filter "rock", "Rock
			// Song.mp3" is kept, "jazz.mp3" is dropped, and a folder "Jazz" with no dot is always
			// kept.
			if (FoldersF.this.filtro.length() > 0 && name != null && name.length() > 4) {
				int i = name.lastIndexOf(".");
				if (i > 0) {
					String base = name.substring(0, i);
					if (base.toUpperCase().indexOf(FoldersF.this.filtro.toUpperCase()) < 0) return false;
				}
			}
			return true;
		}
	}

	static class mioExtFilter implements FilenameFilter {
		private String ext = null;
		
		public mioExtFilter(String ext) {
			this.ext = ext;
		}
		@Override
		public boolean accept(File dir, String name) {
			// Matches a case-insensitive ".ext" ending with at least one character before it. With
			// "mp3", "a.MP3" (length 5 > 4) matches, but ".mp3" (length 4) does not.
			if (name != null && name.length() > this.ext.length() + 1 
					&& name.substring(name.length() - (this.ext.length()+1)).equalsIgnoreCase("." + this.ext)) return true;
			return false;
		}
	}
		
	/**
	 * "New playlist" asks for a name and creates the file, refusing one that already exists; any
	 * other choice adds to that playlist. The callbacks work on a copy of the list.
	 */
	static void writePlaylistToChoose(Context context, final String sPath, ArrayList<String> lista) {
		final String[] plays = FoldersF.getPlaylists(sPath, true);
		final ArrayList<String> lista2 = (ArrayList<String>)lista.clone();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(plays, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int item) {
				if (plays[item].equals("New playlist")) {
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
							if (val.length() > 0) {
								FoldersF.writePlaylist(lista2, sPath, val, false, context, false);
							}
							dialog.dismiss();
						}
					});
					AlertDialog alert = b2.create();
					alert.show();
				} else {
					FoldersF.writePlaylist(lista2, sPath, plays[item], true, context, false);
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	static String[] getPlaylists(String sPath, boolean bNewPlaylist) {
		// sPath must end with a separator, because playlist paths are built as sPath + name +
		// ".pl". Names pass through FileUtil.getFileName for display.
		String[] plays = (new File(sPath)).list(new mioExtFilter("pl"));
		// With no playlists, the result is just "New playlist" when asked for it; otherwise it is
		// the empty array, or null if the folder cannot be listed.
		if (plays == null || plays.length == 0) {
			if (bNewPlaylist) {
				plays = new String[]{"New playlist"};
			}
		} else {
			List<String> l = Arrays.asList(plays);
			ArrayList<String> al = new ArrayList<String>();
			al.addAll(l);
			for (int i = 0; i < al.size(); i++) {
				al.set(i, FileUtil.getFileName(al.get(i)));
			}
			if (bNewPlaylist) al.add(0, "New playlist");
			plays = new String[al.size()];
			al.toArray(plays);
		}
		return plays;
	}
	static void deletePlaylist(final String sPath, final Context context) {
		final String[] plays = getPlaylists(sPath, false);
		
		if (plays != null && plays.length != 0) { 
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Picking a name opens a yes/no confirmation and closes the chooser; "Yes" deletes
			// sPath + name + ".pl" and reports the result in a toast.
			builder.setItems(plays, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int item) {
					AlertDialog.Builder b2 = new AlertDialog.Builder(context);
					b2.setMessage("Are you sure to delete playlist " + plays[item] + " ?");
					b2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							File f = new File(sPath + plays[item] + ".pl");
							boolean del = false;
							if (f.exists()) {
								del = f.delete();
							}
							if (del == true) {
								Toast.makeText(context, "Playlist " + plays[item] + " deleted!", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "Error delete playlist " + plays[item], Toast.LENGTH_SHORT).show();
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
	 * If the file is missing, the list is written as it is. If it exists, append merges the new
	 * paths, overwrite replaces the file, and with neither a toast is shown and nothing is
	 * written.
	 */
	static void writePlaylist(ArrayList<String> lista, String sPath, String name, boolean append, Context context, boolean overwrite) {
		boolean bAdded = false;
		String sf = sPath + name + ".pl"; 
		ArrayList<String> listaOld = lista;
		Log.d(APP, "writePlaylist " + name + " list:" + lista.size());
		File f = new File(sf);
		if (f.exists()) {
			if (append == true) {
				// Adds only paths not already present, keeping the old order. For example, old [a,
				// b] plus [b, c] gives [a, b, c]; adding [a] rewrites the same file and reports
				// that nothing was added.
				listaOld = FoldersF.getPlaylist(sf);
				for (int i = 0; i < lista.size(); i++) {
					if (!listaOld.contains(lista.get(i))) {
						listaOld.add(lista.get(i));
						bAdded = true;
					}
				}
			} else if (overwrite == false) {
				Toast.makeText(context, "Playlist " + name + " already exists!", Toast.LENGTH_SHORT).show();
				return;
			} else {
				f.delete();
			}
		}
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
			Iterator<String> iter = listaOld.iterator();
			while (iter.hasNext()) {
				bw.write(iter.next());
				bw.newLine();
			}
			bw.flush();
			bw.close();
			if (append == true && bAdded == false) {
				Toast.makeText(context, "Nothing added to the playlist " + name, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Wrote playlist " + name, Toast.LENGTH_SHORT).show();
			}
		} catch (IOException ioe) {
			Log.e(APP, "Errore write " + sf + " " + lista.size() + " " + append + " exc:" + ioe.toString());
			Toast.makeText(context, "Error writing playlist " + name, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Returns one path per line. A missing file gives an empty list, and a read error keeps the
	 * lines already read and logs the error.
	 */
	static ArrayList<String> getPlaylist(String sFile) {
		ArrayList<String> lista = new ArrayList<String>();
		File f = new File(sFile);
		if (f.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
				while (br.ready()) {
					lista.add(br.readLine());
				}
				br.close();
			} catch (IOException e) {
				Log.e(APP, "getPlaylist file:" + sFile + " exc:" + e.toString());
			}
		}
		return lista;
	}	
}
