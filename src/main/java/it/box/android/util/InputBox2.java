package it.box.android.util;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Contiene la richiesta di input con uno o due bottoni in modo da visualizzare la descrizione del messaggio di input 
 * in una linea separata da quella in cui è presente l'input.<br>
 * In questo modo si risolve il problema di visualizzare una stringa molto lunga quando c'è spazio solo per i bottoni 
 *
 */
public class InputBox2 extends Dialog {
	/**
	 * Fixed ids let the single shared click listener tell OK from Cancel by View.getId().
	 */
	public static final int ID_BUTTON_OK = 1132;
	public static final int ID_BUTTON_CANCEL = 1133;

	private String text = "";
	private String input = "";
	private String buttonOk = "";
	private String buttonCancel = "";
	private String value="";
	private int width = 200;
	private TextView tv = null;
	private EditText et = null;
	private Button bOk = null;
	private Button bCancel = null;

	public InputBox2(Context _context) {
		super(_context);
		// The views are built here so setButtonListener can attach listeners before show().
		tv = new TextView(getContext());
		et = new EditText(getContext());
		bOk = new Button(getContext());
		bCancel = new Button(getContext());
	}
	
	/* (non-Javadoc)
	 * Deve essere chiamata prima della show
	 */
	public void setButtonListener(View.OnClickListener _onClickListener) {
		bOk.setOnClickListener(_onClickListener);
		bCancel.setOnClickListener(_onClickListener);
	}
	public void setText(String _text) {text = _text;}
	public void setInput(String _input) {input = _input;}
	public void setButtonOk(String _button) {buttonOk = _button;}
	public void setButtonCancel(String _button) {buttonCancel = _button;}
	public void setWidth(int widthPx) {width = widthPx;}
	/**
	 * The layout is rebuilt from the current fields: text on top, input below it, OK below the
	 * input, Cancel to the right of OK.
	 */
	public void show() {
		// A dialog shown before still holds the views in its old layout.
		if (tv.getParent() != null) ((ViewGroup) tv.getParent()).removeAllViews();
		RelativeLayout rl = new RelativeLayout(this.getContext());
		rl.setPadding(10, 10, 10, 10);

		// RelativeLayout rules below refer to these ids, so they must stay distinct from the
		// button ids.
		tv.setId(1130);
		tv.setText(text);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.setMargins(5, 0, 0, 10);
		rl.addView(tv,lp3);

		et.setId(1131);
		et.setText(input);
		// Width in pixels, 200 unless setWidth was called before show().
		et.setWidth(width);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp4.addRule(RelativeLayout.BELOW, tv.getId());
		lp4.addRule(RelativeLayout.ALIGN_LEFT, tv.getId());
		rl.addView(et,lp4);

		bOk.setId(ID_BUTTON_OK);
		bOk.setText(buttonOk);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, et.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT, et.getId());
		lp.setMargins(0, 0, 10, 0);
		rl.addView(bOk,lp);

		bCancel.setId(ID_BUTTON_CANCEL);
		bCancel.setText(buttonCancel);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.RIGHT_OF,bOk.getId());
		lp2.addRule(RelativeLayout.ALIGN_TOP,bOk.getId());
		rl.addView(bCancel,lp2);

		setContentView(rl);
		super.show();
	}
	
	@Override
	protected void onStop() {
		Log.d("INPUTBOX","onStop");
		// The text is captured when the dialog stops. getValue returns the typed text only after
		// dismissal; before that it holds "" or the last captured value.
		value = et.getText().toString();
		super.onStop();
	}
	public String getValue() { return value;}
}
