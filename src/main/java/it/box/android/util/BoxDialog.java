/*
 * Static helpers show alerts, a list, an input box and a progress dialog, keeping the last of each
 * in static fields so later calls can query or close it. The progress dialog is driven on its own
 * looper thread, BoxPD. showProgress starts that thread, posts numbered operations to its handler
 * and spins until the handler marks each one done. closeProgress relies on a BoxPD made by
 * showProgress, and destroyProgress quits the looper so the next showProgress builds a fresh
 * thread.
 */
package it.box.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class BoxDialog {
	private static BoxPD bpd=null;
	private static AlertDialog ad = null;
	private static AlertDialog list = null;
	private static InputBox2 ib = null;

	public static void getAlert(Context _context,String msg,String button) {
		getAlert(_context,msg,button,false);
	}
	/**
	 * bError puts the single button on the negative side instead of the positive one; either way
	 * it only cancels, and since the dialog is not cancelable that button is the way out.
	 */
	public static void getAlert(Context _context,String msg,String button,boolean bError) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(_context);
			builder.setMessage(msg);
			builder.setCancelable(false);
			if (!bError) builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}});
			else builder.setNegativeButton(button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}});
			AlertDialog alert = builder.create();
		// ad keeps the latest alert so isShowingAlert can report on it.
		ad = alert; 
		ad.show();
	} 
	/**
	 * One listener serves both buttons and tells them apart by its which argument,
	 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static void getAlertSiNo(Context _context,DialogInterface.OnClickListener _onClickListener, String msg,String yesButton,String noButton) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(_context);
	        builder.setMessage(msg);
	        builder.setCancelable(false);
	        builder.setPositiveButton(yesButton, _onClickListener);
	        builder.setNegativeButton(noButton, _onClickListener);
	    
		AlertDialog alert = builder.create();
		ad = alert;
		ad.show();
	} 
	public static void getAlert(Context _context,DialogInterface.OnClickListener _onClickListener, String msg,String button,boolean bError) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(_context);
	        builder.setMessage(msg);
	        builder.setCancelable(false);
	        if (!bError) builder.setPositiveButton(button, _onClickListener);
	        else builder.setNegativeButton(button, _onClickListener);
	    
		AlertDialog alert = builder.create();
		ad = alert;
		ad.show();
	} 

	/**
	 * Each call replaces ib; the listener gets clicks from both buttons and can tell them apart by
	 * view id, InputBox2.ID_BUTTON_OK or ID_BUTTON_CANCEL.
	 */
	public static void getInput(Context _context,View.OnClickListener _onClickListener,String title,String text,String default_value,String okButton,String cancelButton) {
		ib = new InputBox2(_context);
			ib.setButtonListener(_onClickListener);
			ib.setTitle(title);
			ib.setText(text);
			ib.setInput(default_value);
			ib.setButtonOk(okButton);
			ib.setButtonCancel(cancelButton);
		ib.show();
	} 
	public static void closeInput() {ib.dismiss();ib.cancel();}
	/**
	 * The value is copied from the edit field in InputBox2.onStop, so it reflects the typed text
	 * once the box has been closed.
	 */
	public static String getInputValue() {return ib.getValue();
	}
	public static boolean isShowingAlert() {
		return ad==null?false:ad.isShowing();
	}
	public static void showProgress(Context _context, String title,String msg) {
		showProgress(_context,title,msg,false);
	}
	public static void showProgress(Context _context, String title,String msg,boolean bForce) {
		Log.d("BOXDIALOG", "showProgress");
		// bForce closes any shown progress dialog and ends the thread, so a fresh thread and
		// dialog are created below.
		if(bForce && bpd!=null) {
			if(bpd.pd.isShowing()) {
				Log.d("BoxDialog", "Forzo chiusura progressDialog!");
				bpd.pd.dismiss();
			}
			bpd.stopLooper();
			bpd = null;
		}
		if(bpd==null) {
			Log.d("BOXDIALOG", "Istanzio bpd");
			// The new thread's handler does not exist until run has prepared its looper, so the
			// spin below waits on started before any message is posted.
			bpd = new BoxPD(_context);
			bpd.start();
			while(!bpd.isStarted()) Thread.yield();
			Log.d("BOXDIALOG", "bpd started");
		}
		bpd.setTitle(title);
		bpd.setMsg(msg);
		// procCalled is cleared before posting, so the wait below ends only after this message has
		// been handled.
		bpd.setCallProc();	   
		bpd.runProc(1);
		while(!bpd.getProcCalled()) Thread.yield();
		Log.d("BOXDIALOG", "showProgress end");
	} 

	public static void setProgressMsg(String msg) {
		// Unlike show and close, the message update is posted without waiting for it to be
		// handled.
		if(bpd!=null) {
			bpd.setMsg(msg);
			bpd.runProc(3);
		}
	}

	public static void closeProgress() {
		Log.d("BOXDIALOG", "closeProgress");
		bpd.setCallProc();	   
		bpd.runProc(2);
		while(!bpd.getProcCalled()) Thread.yield();
		Log.d("BOXDIALOG", "closeProgress end");
	} 

	public static void destroyProgress() {
		if(bpd!=null) {
			bpd.stopLooper();
			bpd = null;
		}
	}

	public static void showList(Context _context,DialogInterface.OnClickListener _onClickListener, String msg,String[] lista) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(_context);
	    builder.setTitle(msg);
	    builder.setCancelable(true);
	    builder.setItems(lista, _onClickListener);
		AlertDialog alert = builder.create();
		list = alert;
		list.show();
	}

	/**
	 * Thread che gestisce la progress dialog
	 *
	 */
	final static class BoxPD extends Thread {
		/**
		 * Static, so it is shared by every BoxPD; run assigns it and runProc spins while it is
		 * still null.
		 */
		private static volatile Handler mHandler = null;
		protected ProgressDialog pd = null;
		private volatile boolean started = false;
		volatile boolean procCalled = false;
		Context context;
		String title = "";
		String msg = "";
		public BoxPD(Context _context) {context = _context;}
		public void run() {
			Looper.prepare();
		       // Created after Looper.prepare, so the handler is bound to this thread and every
		       // dialog operation runs here.
		       mHandler = new Handler() {
		            public void handleMessage(Message msg) {
		            	int i = msg.getData().getInt("proc");
		            	if(i==1) {
		            		Log.d("BOXDIALOG.BOXPD", "handlerMessage 1 apro pd dopo 1 sec");
		            		// Shown indeterminate and not cancelable, so only operation 2 or a
		            		// forced showProgress closes it.
		            		pd = ProgressDialog.show(context,title,BoxPD.this.msg,true,false);
		            	} else if(i==2) {
		            		Log.d("BOXDIALOG.BOXPD", "Close window");
		            		pd.dismiss();
		            	} else if(i==3) {
		            		pd.setMessage(BoxPD.this.msg);
		            	}
		            	// Set after every message, including numbers other than 1 to 3, which
		            	// releases the callers' spin loops.
		            	procCalled = true;
		            }
		        };
		    started = true;        
		    // Blocks here, handling messages, until stopLooper quits the looper.
		    Looper.loop();
		}
		public boolean isStarted() {return started;}
		public boolean getProcCalled() {return procCalled;}
		public void setCallProc() {procCalled = false;}
		public boolean isShowing() {return pd.isShowing();}
		/**
		 * 
		 * @param num operazione da eseguire
		 * 1 Visualizza dialog
		 * 2 Chiudi dialog
		 * 3 Aggiorna messaggio
		 */
		public void runProc(int num) {
			Bundle data = new Bundle();
			data.putInt("proc", num); 
			while(mHandler==null) Thread.yield();
			Message m = mHandler.obtainMessage();
			m.setData(data);
			mHandler.sendMessage(m);
		}
		public void setTitle(String _title) {title = _title;}
		public void setMsg(String _msg) {msg = _msg;}
		public void stopLooper() {Log.d("BOXPD","stopLooper");mHandler.getLooper().quit();}
	}
}
