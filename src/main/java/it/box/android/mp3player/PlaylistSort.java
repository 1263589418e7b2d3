/*
 * Shows the entries of a playlist as a vertical list of text rows and lets the user reorder them
 * by dragging one row onto another, which swaps the two. onCreate builds a screen with a
 * "Loading..." placeholder and starts LoadDD. LoadDD reads the entries into alPL and builds one
 * row per entry, sharing a single long-click listener and a single drag listener. Its
 * onPostExecute then puts those rows in place of the placeholder. Each drop edits alPL and the two
 * rows in place and sets bMod, and finish hands the reordered list back only when bMod is set.
 */
package it.box.android.mp3player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.box.android.util.FileUtil;

import java.util.ArrayList;

public class PlaylistSort extends Activity {

	public static final String APP="BOXMP3PLAYER-PL_SORT";
	/**
	 * Path of the playlist, taken from the "PLAYLIST" extra and returned unchanged in the result.
	 */
	private String playlist=null;
	/**
	 * Entries in their current order; index i always matches the i-th row of llMain, because the
	 * drop handler updates both together.
	 */
	private ArrayList<String> alPL=null;
	private ScrollView sv=null;
	/**
	 * Set by the first drop and never cleared; it chooses the result code in finish.
	 */
	private boolean bMod=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i=getIntent();
		
		playlist=i.getStringExtra("PLAYLIST");
	
		Log.d(APP, "Playlist:"+playlist);
		
		setTitle("Playlist "+FileUtil.getFileName(playlist));
		
		LinearLayout ll=new LinearLayout(this);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
	
		TextView titolo=new TextView(this);
		titolo.setText("Sort list by drag and drop");
		ll.addView(titolo);
		
		sv=new ScrollView(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sv.setTag("Scroll View sv");
		
		ll.addView(sv);
		
		TextView tv=new TextView(this);
		tv.setText("Loading...");
		
		// The placeholder stays until LoadDD.onPostExecute replaces it with the real rows.
		sv.addView(tv);
		
		setContentView(ll);
		
		LoadDD loadDD=new LoadDD();
		
		loadDD.execute(this);
	}
	
	
	@Override
	public void finish() {
		Log.d(APP,"finish");
		
		// Gives result code 1 with the PLAYLIST and LISTA extras after any swap, otherwise code 0
		// with no data. Because this is done inside finish, it also covers the default back-key
		// handling.
		if(bMod) {
			Intent data=new Intent();
			Bundle bundle=new Bundle();
			bundle.putString("PLAYLIST", playlist);
			bundle.putStringArrayList("LISTA", alPL);
			data.putExtras(bundle);
			setResult(1, data);
			
		} else
			setResult(0, null);
		
		super.finish();
	}
	
	private final class LoadDD extends AsyncTask<Context, Void, Void> {

		private LinearLayout llMain=null;
		
	
		@Override
		protected Void doInBackground(Context... context) {
			
			llMain=new LinearLayout(context[0]);
			llMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			llMain.setOrientation(LinearLayout.VERTICAL);
			llMain.setTag("Linear Layout llMain");

			
			// Replaces alPL with the list read by FoldersF.getPlaylist for the path from the
			// intent.
			alPL=FoldersF.getPlaylist(playlist);
			
		
			
			// One instance of each listener serves every row; each one finds its row through the
			// View it is given.
			DDOnLongClickListener onlong=new DDOnLongClickListener();
			DDDragListener drag=new DDDragListener();
			
				
			for(int i=0;i<alPL.size();i++) {
				
				String file=alPL.get(i);

				TextView tv=new TextView(context[0]);
				// The tag holds the full path and is what a drop swaps. The text shows a 1-based
				// number and the file name, for example index 0 gives "1 - name".
				tv.setTag(file);
				tv.setText(i+1+" - "+FileUtil.getFileName(file));
			
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tv.setTextColor(Color.WHITE);
			
				tv.setOnLongClickListener(onlong);
				tv.setOnDragListener(drag);
			
				llMain.addView(tv);
			}
						
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A ScrollView holds one child, so the placeholder is removed before the list of rows
			// goes in.
			sv.removeAllViews();
			sv.addView(llMain);
		}
		

	}
	
	private final class DDOnLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			
		    View.DragShadowBuilder shadowBuilder=new View.DragShadowBuilder(v);
		    // The row itself travels as local state, so the drop handler gets the dragged TextView
		    // back from getLocalState. No clip data is sent.
		    v.startDrag(null, shadowBuilder, v, 0);
		   
			return true;
		}
	
	}
	
	private class DDDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v,DragEvent event) {
		    
		    // This listener is attached to every row, so v is the row currently under the drag.
		    int hScroll=0;
		    int yScroll=0;
		    int hView=0;
		    float yView=0;
		    
			switch (event.getAction()) {
			    case DragEvent.ACTION_DRAG_STARTED:
			        break;

			    case DragEvent.ACTION_DRAG_ENTERED:
			    	break;
			    
			    case DragEvent.ACTION_DRAG_LOCATION:
			    	// Scrolls the list near its edges. For example, with a height of 800 and a
			    	// scroll of 0, a row at y 760 with height 40 gives 40+760+30=830>800, so the
			    	// list scrolls down 50. A row at y 20 with a scroll of 100 gives 20-30<100, so
			    	// it scrolls up 50.
			    	hScroll=sv.getHeight();
			    	yScroll=sv.getScrollY();
			    	
			    	hView=v.getHeight();
			    	yView=v.getY();
    	
			    	// scroll the list when dragging near its lower or upper edge
			    	if(hView+yView+30>hScroll+yScroll)
			    		sv.scrollBy(0, 50);
			    	else
			    		if(yView-30<yScroll)
			    			sv.scrollBy(0, -50);
			    	
			        break;
			        
			    case DragEvent.ACTION_DRAG_EXITED:
			        break;
			        
			    case DragEvent.ACTION_DROP:
			        
					TextView tvDa=(TextView)event.getLocalState();
			    	
					String sDa=(String) tvDa.getTag();

					// Rows are matched by their place among the rows, which is their index in alPL,
					// so a path that is in the playlist twice is taken at the row dropped.
					int iDa=((ViewGroup)tvDa.getParent()).indexOfChild(tvDa);

					// v is the row the dragged row was dropped on.
					TextView tvA=(TextView)v;
					
					String sA=(String)tvA.getTag();
					
					int iA=((ViewGroup)tvA.getParent()).indexOfChild(tvA);
					
					Log.d(APP, "da:"+tvDa.getText()+" i:"+iDa+" a:"+tvA.getText()+" i:"+iA);

					// swap the dragged entry with the one it was dropped on
					alPL.remove(iDa);
					// Each row is overwritten at its index. With [A,B,C], dragging A (0) onto C
					// (2) gives [C,B,C] and then [C,B,A]. Dropping a row on itself writes the same
					// path back but still sets bMod.
					alPL.add(iDa, sA);
					
					alPL.remove(iA);
					alPL.add(iA, sDa);
					
					// The rows swap only their tags and labels; no views move, so row order stays
					// aligned with alPL.
					tvDa.setTag(sA);
					tvDa.setText(""+(iDa+1)+" - "+FileUtil.getFileName(sA));
					
					tvA.setTag(sDa);
					tvA.setText(""+(iA+1)+" - "+FileUtil.getFileName(sDa));

					bMod=true;
		
			        break;
			        
			    case DragEvent.ACTION_DRAG_ENDED:
			        break;
			        
			    default:
			    	break;
			}
		
			// Every event returns true, DRAG_STARTED included, so each row keeps getting location
			// and drop events for the whole drag.
			return true;
			
		}
		
	}
}
