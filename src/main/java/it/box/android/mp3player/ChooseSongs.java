package it.box.android.mp3player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

/**
 * Chooses the songs to play on the tabs Folders (FoldersF), Songs (SongsF) and Playlist
 * (PlaylistF); each ends this activity with the result "Play". Only the shown tab is attached,
 * so the option and context menus reach it alone.
 */
public class ChooseSongs extends FragmentActivity implements View.OnClickListener {

	private Fragment[] tabs;
	private Fragment shown = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose);

		String sPathApp = getIntent().getStringExtra("PATH_APP");
		Bundle b = new Bundle();
		b.putString("sPathApp", sPathApp);
		b.putString("sPathProps", getIntent().getStringExtra("FILE_PROPS"));
		b.putString("sPathDirsMp3", sPathApp + "dirsMp3.ini");
		tabs = new Fragment[] { new FoldersF(), new SongsF(), new PlaylistF() };
		for (Fragment f : tabs) f.setArguments(b);

		findViewById(R.id.ch_folders).setOnClickListener(this);
		findViewById(R.id.ch_songs).setOnClickListener(this);
		findViewById(R.id.ch_playlist).setOnClickListener(this);
		show(tabs[0]);
	}

	private void show(Fragment f) {
		if (f == shown) return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (shown != null) ft.detach(shown);
		if (f.isDetached()) ft.attach(f);
		else ft.add(R.id.ch_frame, f);
		ft.commit();
		shown = f;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ch_folders:
				show(tabs[0]);
				break;
			case R.id.ch_songs:
				show(tabs[1]);
				break;
			case R.id.ch_playlist:
				show(tabs[2]);
				break;
		}
	}
}
