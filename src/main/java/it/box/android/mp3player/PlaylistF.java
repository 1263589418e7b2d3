/*
 * Lets the user open a playlist file, named sPathApp + name + ".pl", show its entries as a
 * checkable list narrowed by the filter box, and edit it: delete entries, swap two positions,
 * sort, rename or delete the whole playlist. alLista, mioAdapter, currFile and filtro are shared
 * state. Every edit follows one path: change alLista, write it back with FoldersF.writePlaylist,
 * then call caricaLista, which rebuilds alLista and a fresh adapter from the file with the filter
 * applied. Tapping a row sends the full playlist and a start index to the host activity as its
 * result and finishes it. Drag-and-drop sorting opens PlaylistSort with request code 666, and
 * onActivityResult saves what it returns.
 */
package it.box.android.mp3player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import it.box.android.util.PropsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlaylistF extends Fragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String APP = "BOXMP3PLAYER-PLAYLIST";
	private static final String APP_NAME = "Box MP3 Player";
	
	/**
	 * Set in onCreateView. It serves as the dialog context and is the activity that receives the
	 * result.
	 */
	private Activity act = null;
	private TextView tvPath;
	private CheckBox cbAll;
	private EditText etFiltro;
	private ListView lvLista;
	/**
	 * Joined to the playlist name with no separator added, so any separator must already be part
	 * of this value.
	 */
	private String sPathApp = null;
	private String sPathProps = null;
	/**
	 * The open playlist file. It is null before one is chosen and after the playlist is deleted.
	 */
	private File currFile = null;
	/**
	 * Holds only the rows that pass the filter. Null means no playlist is loaded, and the menu
	 * handlers test for that.
	 */
	private ArrayList<MioObj> alLista = null;
	private MioAdapter mioAdapter = null;
	/**
	 * Set to null when a playlist is deleted; caricaLista treats null the same as an empty filter.
	 */
	private String filtro = "";
    
	@Override 
    public void onCreate(Bundle savedInstanceState) { 
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
    
    @Override 
    public void onPause() { 
        Log.d(APP, "onPause"); 
 
        super.onPause(); 
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(APP, "lvLista null? " + (lvLista == null));
		act = getActivity();
	
		// The fragment must be created with arguments holding both keys, because b is used without
		// a null check.
		Bundle b = getArguments();
		sPathApp = b.getString("sPathApp");
		sPathProps = b.getString("sPathProps");

		View v = inflater.inflate(R.layout.choose_songs, container, false);
		tvPath = (TextView)v.findViewById(R.id.cs_path);
		tvPath.setText("");
		lvLista = (ListView) v.findViewById(R.id.lista);
		lvLista.setOnItemClickListener(this);
		registerForContextMenu(lvLista);
		
		cbAll = (CheckBox)v.findViewById(R.id.chkAll);
		cbAll.setOnCheckedChangeListener(this);
		
		etFiltro = (EditText)v.findViewById(R.id.filtro);
		etFiltro.addTextChangedListener(new TextWatcher() {
	
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
	
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
	
			// With no list loaded, the text is ignored. Otherwise the playlist is reread from file
			// on every edit, which resets all check marks.
			public void afterTextChanged(Editable s) {
				
				Log.d(APP, "afterTextChanged " + s);
				
				if (alLista==null){
					filtro = "";
				}else{
					filtro = s.toString();

					caricaLista(FileUtil.getFileName(currFile.getName()), filtro);
				}
			}});
	
		// alLista is a fragment field, so when the view is recreated with a list already loaded
		// the chooser is skipped and the loaded list is shown again.
		if (alLista==null || alLista.size()==0){
			choosePlaylist();
		}else{
			lvLista.setAdapter(mioAdapter);
			tvPath.setText("Playlist " + FileUtil.getFileName(currFile.getName()));
		}
		
		return v;		
	}

	/**
	 * If FoldersF.getPlaylists returns null or nothing, no dialog appears at all. Picking a name
	 * sets currFile first, because later calls build paths from it.
	 */
	private void choosePlaylist(){
		final String[] plays = FoldersF.getPlaylists(sPathApp, false);
				
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(true);
		if (plays!=null && plays.length!=0){
			final String[] plays2 = plays.clone(); //fatto per poi leggere il valore selezionato
			builder.setTitle("Choose playlist");
			builder.setItems(plays, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					currFile = new File(sPathApp + plays2[item] + ".pl");
					tvPath.setText("Playlist " + plays2[item]);
					filtro = "";
					// If the box was checked, this fires onCheckedChanged on the old list before
					// caricaLista replaces it.
					cbAll.setChecked(false);
					// A null filter lets every entry through.
					caricaLista(plays2[item], null);
					
					lvLista.requestFocus();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The handler tells these items apart by their title text, not by these ids.
		menu.add(0, 2, 2, getString(R.string.menu_p_sort));
		menu.add(0, 4, 4, getString(R.string.menu_p_delete));
		menu.add(0, 6, 6, getString(R.string.menu_p_playlist));
		menu.add(0, 8, 8, getString(R.string.menu_p_rename));
		menu.add(0, 9, 9, getString(R.string.menu_p_delete_playlist));
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals(getString(R.string.menu_p_playlist))) {
			choosePlaylist();
		}else if (item.getTitle().equals(getString(R.string.menu_p_delete))) {
			delete(null);
		}else if (item.getTitle().equals(getString(R.string.menu_p_rename))){
			if (alLista==null){
				// With no playlist loaded, the menu item does nothing.
				return super.onOptionsItemSelected(item); //blocca tutto
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setMessage(getString(R.string.msg_p_rename));
			final EditText et = new EditText(act);
			et.setSingleLine();
			et.setMaxLines(1);
			et.setLines(1);
			et.setText(FileUtil.getFileName(currFile.getName()));
			builder.setView(et);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String val = et.getText().toString();
					if (val !=null && val.length()>0){
						// On success currFile points at the new file, so later writes and reloads
						// use the new name.
						File f = new File(sPathApp + val + ".pl");
						if (f.exists()){
							Toast.makeText(act, getString(R.string.msg_p_playlist_already_exists), Toast.LENGTH_SHORT).show();
						}else{
							boolean ren = currFile.renameTo(f);
							if (ren){
								Toast.makeText(act, getString(R.string.msg_p_rename_ok), Toast.LENGTH_SHORT).show();
								currFile = f;
								tvPath.setText("Playlist " + FileUtil.getFileName(currFile.getName()));
							}else{
								Toast.makeText(act, getString(R.string.msg_p_rename_err), Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						}
					}else{
						Toast.makeText(act, getString(R.string.msg_p_name_invalid), Toast.LENGTH_SHORT).show();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}else if (item.getTitle().equals(getString(R.string.menu_p_delete_playlist))){
			if (alLista==null){
				return super.onOptionsItemSelected(item); //blocca tutto
			}
			
			AlertDialog.Builder b = new AlertDialog.Builder(act);
			b.setMessage("Are you sure to delete playlist " + FileUtil.getFileName(currFile.getAbsolutePath()) +  " ?");
			b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// On success all shared state is cleared so the menu guards see no playlist.
					// Unlike delete(), the chooser is not reopened.
					File f = new File(currFile.getAbsolutePath());
					boolean del = false;
					if (f.exists()){
						 del = f.delete();
					}
					if (del){
						Toast.makeText(act, "Playlist deleted!", Toast.LENGTH_SHORT).show();
						lvLista.setAdapter(null);
						tvPath.setText("");
						mioAdapter = null;
						alLista = null;
						filtro = null;
						currFile = null;
					}else{
						Toast.makeText(act, "Error delete playlist!", Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});
			b.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = b.create();
			alert.show();
			
		}else if (item.getTitle().equals(getString(R.string.menu_p_sort))){
			if (alLista==null){
				return super.onOptionsItemSelected(item); //blocca tutto
			}
			sort();
			
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only the rows currently shown are toggled, because rows hidden by the filter are not in
	 * alLista.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (alLista!=null){
			for (MioObj mio: alLista){
				mio.setChecked(isChecked);
			}
			
			// Needed so that the visible checkboxes redraw with the new state.
			mioAdapter.notifyDataSetChanged();
		}
	}
	
	//click su elemento della lista
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent("Play");
		
		String song = alLista.get(position).getPath();
		
			// The file is reread here so the full, unfiltered order is sent, not the rows on
			// screen.
			ArrayList<String> lista1 = FoldersF.getPlaylist(currFile.getAbsolutePath());
			String[] lista = new String[lista1.size()];
			lista1.toArray(lista);
			i.putExtra("Playlist", FileUtil.getFileName(currFile.getName()) );
			i.putExtra("Lista", lista);
			// The clicked position indexes the filtered list, so the start index is looked up by
			// path in the full playlist. With duplicates this is the first occurrence, and it is
			// -1 if the path is missing from the file.
			i.putExtra("Position", lista1.indexOf(song)); 
	
		// The result goes to the host activity, which this fragment then finishes.
		act.setResult(Activity.RESULT_OK, i);
		act.finish();
	}
	
	/* menu contestuale long click */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
            act.getMenuInflater().inflate(R.menu.playlist, menu);
    }	

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      // The position indexes alLista, which may be the filtered subset.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      final int pos = info.position;
      Log.d(APP, "Menu " + item.getTitle() + " " + pos);
      
      boolean ret = true;
      switch (item.getItemId()) {
        case R.id.menu_p_info:
        	SongsF.info(act, alLista.get(pos).getPath());
            break;
        case R.id.menu_p_delete:
        	delete(alLista.get(pos));
            break;
        case R.id.menu_p_move:
        	// Blocked while a filter is active. The swap and write work on alLista, so writing a
        	// filtered list would drop the hidden entries from the file.
        	if (filtro != null && filtro.length()>0){
        		Toast.makeText(act, getString(R.string.msg_p_operation_not_allowed), Toast.LENGTH_SHORT).show();
        		break;
        	}
        	AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setMessage(getString(R.string.msg_p_new_pos));
			final EditText et = new EditText(act);
			et.setSingleLine();
			et.setLines(1);
			et.setMaxLines(1);
			// Positions are shown to the user starting at 1.
			et.setText("" + (pos+1));
			builder.setView(et);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String val = et.getText().toString();
					Log.d(APP, "Input:" + val);
					
					// Worked cases: unparseable text stays -1 and becomes -2, giving "Invalid
					// number". "0" becomes -1 and is out of range. "3" becomes index 2. Typing
					// "-1" also reaches -2.
					int newpos = -1;
					try{
						newpos = Integer.parseInt(val);
					}catch(NumberFormatException e){}
					newpos--;

					if (newpos==-2){
						Toast.makeText(act, "Invalid number!", Toast.LENGTH_SHORT).show();
					}else if (newpos<0 || newpos>=alLista.size()){
						Toast.makeText(act, "Invalid position! Min:1 max:" + alLista.size(), Toast.LENGTH_SHORT).show();
					}else{
						// This swaps two rows instead of inserting. Moving row 1 to 3 in A,B,C
						// gives C,B,A.
						MioObj mioCurr = alLista.get(pos);
						MioObj mioOld = alLista.get(newpos);
						alLista.set(newpos, mioCurr);
						alLista.set(pos, mioOld);
						

						// The adapter shares this ArrayList, so notifying is enough and no reload
						// is done.
						FoldersF.writePlaylist(getArrayString(alLista), sPathApp, FileUtil.getFileName(currFile.getName()), false, act, true);
						
						mioAdapter.notifyDataSetChanged();
						dialog.dismiss();
					}
					
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

            break;
        default:
            ret = super.onContextItemSelected(item);
      }
      
      return ret;
    }
    
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
		Log.d(APP, "PlaylistF onActivityResult req:" + requestCode + " res:" + resultCode);
		// 666 is the request code from the drag-and-drop sort. resultCode 1 means changes were
		// made, and data must then carry PLAYLIST and LISTA.
		if (requestCode == 666 && resultCode == 1){
			Log.d(APP, "fatte modifiche salvo e ricarico lista");
			
			Bundle b = data.getExtras();
			String file = b.getString("PLAYLIST");
			ArrayList<String> lista = b.getStringArrayList("LISTA"); 

			// currFile is replaced by the path PlaylistSort returns before the file is written and
			// reloaded.
			currFile = new File(file);
			
			FoldersF.writePlaylist(lista, sPathApp, FileUtil.getFileName(currFile.getName()), false, act, true);
			caricaLista(FileUtil.getFileName(currFile.getName()), filtro);
			mioAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Every reload creates new unchecked rows and a new adapter, so check marks never survive a
     * reload. Matching is a case-insensitive substring test on the file name: filter "ab" keeps an
     * entry whose name contains "AB" in any case.
     */
    private void caricaLista(String file, String filtro){
    	ArrayList<String> lista = FoldersF.getPlaylist(sPathApp + file + ".pl");
		alLista = new ArrayList<PlaylistF.MioObj>();
		for (int i=0; i<lista.size(); i++ ){
			if (filtro==null || filtro.length()<=0 || FileUtil.getFileName(lista.get(i).toUpperCase()).indexOf(filtro.toUpperCase()) >= 0){
				MioObj mioObj = new MioObj(lista.get(i), false);
				alLista.add(mioObj);
			}
		}
		mioAdapter = new MioAdapter(act, R.layout.riga_playlist, alLista);
		// The scroll setting is read from the properties file once per reload.
		mioAdapter.scrollText(PropsUtil.getPropBoolean(sPathProps, getString(R.string.p_lists_scroll)));
		lvLista.setAdapter(mioAdapter);
    }

    /**
     * One playlist entry. The checked flag chooses which rows the menu delete removes.
     */
    private class MioObj{
    	private String path = "";
    	private boolean checked = false;
    	
    	public MioObj(String s, boolean b){
    		path = s; checked = b;
    	}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public boolean isChecked() {
			return checked;
		}
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
    }
    
    /**
     * props is the same list object as alLista at the time the adapter was built, so in-place
     * changes show after notifyDataSetChanged.
     */
    private class MioAdapter extends BaseAdapter{
	    Context cContext;
	    int layoutResource;
	    ArrayList<MioObj> props; 
	    private boolean bScroll = false;
	    
	    public MioAdapter(Context context, int resource, ArrayList<MioObj> objects) {
	        cContext = context;
	        layoutResource = resource;
	        props = objects;
	    }
	    
	    public int getCount(){
	      return props.size();
	    }
	
	    public Object getItem(int position){
	     return props.get(position);
	    }
	
	    public long getItemId(int position){
	     // The id is just the position, so it shifts when rows move.
	     return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent){
	        // Recycled rows are reused, so every field below must be set again on each call.
	        View row = convertView;
			if (row == null) {
			    LayoutInflater inflater = ((Activity) cContext).getLayoutInflater();
			    row = inflater.inflate(layoutResource, parent, false);				    
			}
			
			TextView desc = (TextView) row.findViewById(R.id.rp_testo);
	        String s = props.get(position).getPath();
	        // The number is the position within the shown rows, so with a filter it is not the
	        // position in the file.
	        desc.setText( (position+1) + ". " + FileUtil.getFileName(s) );
	        desc.setTag(s);
	        
	        // The squeeze property is read on every row bind, so a change to it shows without a
	        // reload.
	        if (PropsUtil.getPropBoolean(sPathProps, getString(R.string.p_lists_squeeze))){
				desc.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			}else{
				desc.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			}
	        
	        // A TextView only runs a marquee while it is selected, so bScroll turns scrolling on
	        // or off.
	        desc.setSelected(bScroll);
	        
	        CheckBox check = (CheckBox) row.findViewById(R.id.rp_check);
            check.setChecked(props.get(position).isChecked());
            // The listener finds its row through this tag. The isShown check skips changes made
            // while the checkbox is not on screen.
            check.setTag(position);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (buttonView.isShown()){
						int pos = (Integer)buttonView.getTag();
						Log.d(APP, "click pos:" + pos + " val:" + isChecked + " vis:" + buttonView.isShown());
						
						MioObj mioObj = props.get(pos);
						mioObj.setChecked(isChecked);
					}
				}
			});
	        
	        return row;
	    }
	
		/**
		 * Called by caricaLista right after the adapter is built.
		 */
		public void scrollText(boolean b) {
			bScroll = b;
		}
    	
    }

	/**
	 * Turns rows into paths, in list order, in the form FoldersF.writePlaylist takes.
	 */
	private ArrayList<String> getArrayString(ArrayList<MioObj> lista){
		ArrayList<String> al = new ArrayList<String>();
		for (MioObj obj : lista){
			al.add(obj.getPath());
		}

		return al;
	}
	
	/**
	 * A non-null song deletes that single long-pressed row. Null deletes every checked row. Only
	 * rows in the shown list can be chosen.
	 */
	private void delete(MioObj song){
		if (alLista==null) return;
		
		ArrayList<MioObj> alDel = new ArrayList<MioObj>();
		if (song!=null){
			alDel.add(song);
		}else{
			for (MioObj obj : alLista){
				if (obj.isChecked()){
					alDel.add(obj);
				}
			}
		}
		
		if (alDel.size()==0){
			Toast.makeText(act, getString(R.string.msg_p_no_delete), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// reload the unfiltered list so removal works on the whole playlist
		caricaLista(FileUtil.getFileName(currFile.getName()), "");
		// The rows in alDel belong to the list that existed before the reload, so they are matched
		// to the new rows by path.
		for (MioObj obj : alDel){
			// Matching is by path, and only the first match is removed for each selected entry,
			// so with duplicate songs exactly one copy goes per selected row.
			for (int i=0; i<alLista.size(); i++){
				MioObj o = alLista.get(i);
				if (o.getPath().equals(obj.getPath())){
					alLista.remove(o);
					i--;
					Log.d(APP, "Removed " + obj.getPath());
					break;
				}
			}
		}
		
		// When the last entry is removed, the file is deleted, all state is cleared and the
		// chooser opens again.
		if (alLista.size()==0){
			boolean b = currFile.delete();
			Log.d(APP, "Cancellata playlist " + currFile.getAbsolutePath() + " " + b);
			
			Toast.makeText(act, getString(R.string.msg_p_deleted), Toast.LENGTH_SHORT).show();
			
			tvPath.setText("");
			alLista = null;
			filtro = null;
			mioAdapter = null;
			currFile = null;

			choosePlaylist();
			
			return;
		}
		
		// The list is saved first, then reloaded so the active filter applies again.
		FoldersF.writePlaylist(getArrayString(alLista), sPathApp, FileUtil.getFileName(currFile.getName()), false, act, true);
		
		caricaLista(FileUtil.getFileName(currFile.getName()), filtro);
		mioAdapter.notifyDataSetChanged();
	}
	
    /**
     * The drag-and-drop choice is offered only on API level 11 and above.
     */
    private void sort(){
		String tmpMethods[] = null;
		if (Build.VERSION.SDK_INT >= 11){
			tmpMethods = new String[]{"By filename","By path file", "By drag and drop"};
		}else{
			tmpMethods = new String[]{"By filename","By path file"};
		}
		final String methods[] = tmpMethods;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(true);
		builder.setTitle("Choose sort method");
		builder.setItems(methods, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The chosen method is identified by its label, so these strings must match the
				// array above.
				// Sorting works on the whole playlist, as delete does, and the filter is applied again
				// after the file is written.
				if (methods[item].equals("By filename")){
					caricaLista(FileUtil.getFileName(currFile.getName()), "");
					Collections.sort(alLista, new MioObjComparatorFileName());
				}else if (methods[item].equals("By path file")){
					caricaLista(FileUtil.getFileName(currFile.getName()), "");
					Collections.sort(alLista, new MioObjComparatorPathFile());
				}else if (methods[item].equals("By drag and drop")){
					// PlaylistSort gets the file path. The list is updated in onActivityResult
					// when it returns.
					Intent i = new Intent(act, PlaylistSort.class);
					i.setAction(Intent.ACTION_MAIN);
					i.putExtra("PLAYLIST", currFile.getAbsolutePath() );
					
					startActivityForResult(i, 666);
					
					return; //lascio l'update della lista.. dopo che si torna indietro
				}
				
				FoldersF.writePlaylist(getArrayString(alLista), sPathApp, FileUtil.getFileName(currFile.getName()), false, act, true);
				caricaLista(FileUtil.getFileName(currFile.getName()), filtro);
				mioAdapter.notifyDataSetChanged();
			    
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
    /**
     * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private class MioObjComparatorFileName implements Comparator<MioObj>{
		public int compare(MioObj lhs, MioObj rhs) {
			return FileUtil.getFileName(lhs.getPath()).compareTo(FileUtil.getFileName(rhs.getPath()));
		}
	}
	
	/**
	 * Compares the whole path string, so entries group by folder before name.
	 */
	private class MioObjComparatorPathFile implements Comparator<MioObj>{
		public int compare(MioObj lhs, MioObj rhs) {
			return lhs.getPath().compareTo(rhs.getPath());
		}
	}
	
}
