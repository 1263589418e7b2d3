/*
 * Shows the player's help screens. A launch with the action "help" goes straight to the help
 * layout; any other launch shows the raw info HTML in a WebView. Links in that page use the
 * box-app: scheme and are handled by the inner client. The client can switch to the help layout,
 * load the raw what's-new HTML into the same view, or open the donation page in another app.
 */
package it.box.android.mp3player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class Help extends Activity {

	private static final String APP = "BOXMP3PLAYER-HELP";
	private static final String APP_SCHEME = "box-app:";
	
	
	public static final String	DONATE_URL					= "http://www.maker-site.example/dona.htm";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		
		// The null check comes first because getAction() returns null when the launching intent
		// sets no action.
		if (i.getAction() != null && i.getAction().equals("help")){
			setContentView(R.layout.help);
		}else{
			WebView te = new WebView(this) ;
			te.loadData(load(this, R.raw.info), "text/html", null) ;
			te.setWebViewClient(new HelpWebViewClient()) ;
			setContentView(te);		
		}        
        
    }

	

	/**
	 * Reads the whole raw resource into one String, sizing the buffer from available(). On
	 * IOException it logs and returns the empty string, so the WebView shows a blank page.
	 */
	private static String load(Context context, int raw) {
		String s = "";
		try{
			InputStream is = context.getResources().openRawResource(raw);
			byte[] buff = new byte[is.available()];
			is.read(buff);
			is.close();
			Log.d(APP,"Letti "+buff.length+" bytes");
			s = new String(buff);
			
		}catch (IOException ex){
			Log.e(APP,"Errore lettura raw file info "+ex.toString());
		}
	    return s;
	}
	
	private class HelpWebViewClient extends WebViewClient {
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {	
			Log.d(APP,"load url "+url);
			if (url.equals(APP_SCHEME+"help")){
				setContentView(R.layout.help);
			}else if(url.equals(APP_SCHEME+"whatsnew")){
				view.loadData(load(Help.this, R.raw.whatsnew), "text/html", null) ;
				view.invalidate();
			}else if(url.equals(APP_SCHEME+"donate")){
				Uri urlDonate = Uri.parse(DONATE_URL);
				Intent iUrl = new Intent(Intent.ACTION_VIEW, urlDonate);
				startActivity(iUrl);
			}
			// Returning true for every URL keeps the WebView from navigating by itself. URLs other
			// than the three box-app: ones are only logged.
			return true;
	    }
	}
}
