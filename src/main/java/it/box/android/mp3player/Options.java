/*
 * Builds an editable list of settings from the properties string array and its companion string
 * resources. Edits are stored through PropsUtil in the file named by the FILE_PROPS extra.
 * caricaLista turns each array entry into a Prop, MioAdapter draws the Props, and onItemClick
 * edits the clicked one according to its type. Strings and ints get an input dialog, booleans are
 * toggled, and function rows call a method of this class by reflection. A row may require another
 * boolean option to be on, and may name a validator method. writeDefaultProperties seeds a new
 * properties file from the same resource definitions.
 */
package it.box.android.mp3player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.box.android.util.AmbilWarnaDialog;
import it.box.android.util.PropsUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Options extends Activity implements AdapterView.OnItemClickListener {

	private static final String APP = "BOXMP3PLAYER-OPTIONS";


	private ListView lista;
	private MioAdapter mioAdapter;

	/**
	 * Directory prefix for abList.ini. The file name is appended with no separator, so the prefix
	 * must end with one.
	 */
	private String sPathApp = null;
	/**
	 * Path of the properties file that every PropsUtil read and write in this activity uses.
	 */
	private String sPathProps = null;
	private int iColor = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(APP, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		lista = (ListView) findViewById(R.id.lista_options);
		lista.setOnItemClickListener(this);

		Intent i = getIntent();
		sPathApp = i.getStringExtra("PATH_APP");
		sPathProps = i.getStringExtra("FILE_PROPS");
		Log.d(APP, "path props: " + sPathProps);

		// Needs sPathProps already set, because each Prop value is read from that file while the
		// list is built.
		caricaLista();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Prop p = mioAdapter.getProps()[position];


		// getDep() holds the name of a string resource whose text is the name of a boolean
		// property. The row can be edited only while that property is true in the file.
		if (p.getDep() != null) {
			String nameDep = getString(getResources().getIdentifier(p.getDep(),
					"string", getPackageName()));
			if (nameDep != null && nameDep.length() > 0) {
				boolean valDep = PropsUtil.getPropBoolean(sPathProps, nameDep);
				if (!valDep) {
					Toast.makeText(
							this,
							"You can set this option only if '" + nameDep
									+ "' is checked", Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
		}

		// Separator rows match none of these branches, so clicking them does nothing.
		if (p.getType().equals(Prop.TYPE_STRING) || p.getType().equals(Prop.TYPE_INT)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(p.getName());
			final EditText et = new EditText(this);
			et.setSingleLine();
			et.setText(p.getValue());
			builder.setView(et);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String val = et.getText().toString();
							Log.d(APP, "Input:" + val);

							if (p.getType().equals(Prop.TYPE_INT)) {
								// A parse failure leaves num at -1, which the next check rejects.
								// The dialog then stays open.
								int num = -1;
								try {
									num = Integer.parseInt(val);
								} catch (NumberFormatException e) {
								}
								if (num == -1) {
									Toast.makeText(Options.this,
											"Invalid number!",
											Toast.LENGTH_SHORT).show();
									return;
								}
								// Bounds come from the typedef. For example, "int:5:1:10" accepts
								// 1 to 10, while a typedef without bounds keeps the default range
								// of 0 to 100.
								if (num < p.getMin() || num > p.getMax()) {
									Toast.makeText(
											Options.this,
											"Invalid number! \n It must be between "
													+ p.getMin() + " and "
													+ p.getMax(),
											Toast.LENGTH_SHORT).show();
									return;
								}
							} else if (p.getType().equals(Prop.TYPE_STRING) && p.getValidate() != null) {
								Object oVal = null;
								try {
									// The validator named in the _validate resource must be
									// declared in this class and take one String. It returns the
									// value to store, possibly rewritten, or null to cancel the
									// save.
									final Method m = Options.this.getClass()
											.getDeclaredMethod(p.getValidate(),
													String.class);
									m.setAccessible(true);
									oVal = m.invoke(Options.this, val);
									if (oVal == null){
										return;
									}
									val = (String)oVal;
								} catch (Exception e) {
									e.printStackTrace();
									Log
											.e(APP,
													"Errore chiamata validate "
															+ p.getValidate()
															+ " err:"
															+ e.toString());
									return;
								}
							}

							// Updates the in-memory Prop as well as the file, so the row shows the
							// new value without a reload.
							p.setValue(val);
							PropsUtil.setProp(sPathProps, p.getName(), val);
							dialog.dismiss();
						}

					});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (p.getType().equals(Prop.TYPE_BOOLEAN)) {
			// A missing or unparseable value reads as false, so the first click stores true.
			boolean val = Boolean.parseBoolean(p.getValue());
			val = !val;
			p.setValue(Boolean.toString(val));
			PropsUtil.setProp(sPathProps, p.getName(), val);
			mioAdapter.notifyDataSetChanged();
		} else if (p.getType().equals(Prop.TYPE_FUNC)) {
			String func = p.getDef();
			Log.d(APP, "Funzione: >" + func + "<");
			try {
				// getDef() holds the name of a no-argument method declared in this class, such as
				// deleteAllAB or one of the colour setters. Failures are only logged.
				final Method m = this.getClass().getDeclaredMethod(func);
				m.invoke(this);
			} catch (NoSuchMethodException e) {
				Log.e(APP, "Errore no such " + e.toString());
			} catch (InvocationTargetException error) {
				Log.e(APP, "Errore invocation " + error.toString());
			} catch (IllegalAccessException error) {
				Log.e(APP, "Errore illegal " + error.toString());
			}
		}
	}

	/**
	 * Builds one Prop per entry of the properties array, keeping the array order. Entries starting
	 * with p_title_ become separators named by the rest of the key; for example, "p_title_Audio"
	 * gives "Audio". Every other key must have string resources for its display name, its _desc
	 * and its _typedef, and may also have _dep and _validate. The display name doubles as the key
	 * in the properties file.
	 */
	private void caricaLista() {
	    String[] sprops = getResources().getStringArray(R.array.properties);
	    if (sprops != null && sprops.length > 0){
	    	Prop[] props = new Prop[sprops.length];
	    	int ii = 0;
	    	for(String prop: sprops){
	    		Prop p = new Prop();
	    		p.setKey(prop);
	    		
	    		if (prop.indexOf("p_title_")==0){
	    			p.setName(prop.substring(8));
	    			p.setType(Prop.TYPE_SEP);
	    			props[ii] = p;
	    		}else{
	    			p.setName(getString(getResources().getIdentifier(prop, "string", getPackageName())));
	    			p.setValue(PropsUtil.getProp(sPathProps, p.getName()));
	    			p.setDesc(getString(getResources().getIdentifier(prop+"_desc", "string", getPackageName())));
	    			// The typedef has the form type:default or type:default:min:max. Only the
	    			// four-part form sets the bounds.
	    			String[] vals = getString(getResources().getIdentifier(prop+"_typedef", "string", getPackageName())).split(":");
	    			p.setType(vals[0]);
	    			p.setDef(vals[1]);
	    			if (vals.length == 4){
	    				p.setMin(Integer.parseInt(vals[2]));
	    				p.setMax(Integer.parseInt(vals[3]));
	    			}
	    			if (p.getType().equals(Prop.TYPE_BOOLEAN)){
	    				p.setHasCheckbox(true);
	    			}
	    			
	    			// getIdentifier returns 0 when no such resource exists, so the optional parts
	    			// are set only when they are defined.
	    			int idDep = getResources().getIdentifier(prop+"_dep" , "string", getPackageName());
	    			if (idDep>0){
	    				p.setDep(getString(idDep)); 
	    			}    			
	    			int idVal = getResources().getIdentifier(prop+"_validate" , "string", getPackageName());
	    			if (idVal>0){
	    				p.setValidate(getString(idVal));
	    			}
	    			props[ii] = p;
	    		}
	    		ii++;
	    	}
			
	    	mioAdapter = new MioAdapter(this, R.layout.riga_options, props);
			lista.setAdapter(mioAdapter);
	    }else{
	    	Log.d(APP,"Esco xe non ho properties");
	    }
	}

	/**
	 * Deletes the stored A-B point list after a Yes/No confirmation. If the file is absent, it
	 * only shows a toast.
	 */
	void deleteAllAB() {
		Log.d(APP, "Delete all A-B points");
		final String filedel = sPathApp + "abList.ini";
		final File f = new File(filedel);
		if (!f.exists()) {
			Toast
					.makeText(this,
							getString(R.string.msg_opt_delete_ab_no_found),
							Toast.LENGTH_SHORT).show();
			return;
		} else {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage("Are you sure to delete all A-B points?");
			build.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean b = f.delete();
							if (b) {
								Toast
										.makeText(
												Options.this,
												getString(R.string.msg_opt_delete_ab_ok),
												Toast.LENGTH_SHORT).show();
							} else {
								Toast
										.makeText(
												Options.this,
												getString(R.string.msg_opt_delete_ab_ko),
												Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						}

					});
			build.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
			AlertDialog alert = build.create();
			alert.show();
		}
	}

	/**
	 * Validator for colour strings. Six hex digits pass and come back in upper case; for example,
	 * "ff00aa" returns "FF00AA". Anything else returns null, which stops the save, and offers to
	 * open a colour reference page in a browser.
	 */
	String validateBackColor(String valore) {
		Log.d(APP, "validateBackColor " + valore);
		String val = valore.toUpperCase();
		
		boolean valOk = false;
		if (val != null && valore.length() == 6) {
			Pattern pat = Pattern.compile("[A-Fa-f0-9]{6}");
			Matcher mat = pat.matcher(val);
			if (mat.matches()) {
				valOk = true;
			}
		}

		if (!valOk) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build
					.setMessage("Invalid color!\nDo you want to open a Web Page with a list of colors?");
			build.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent browse = new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://www.tayloredmktg.com/rgb/"));
							startActivity(browse);
							dialog.dismiss();
						}

					});
			build.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
			AlertDialog alert = build.create();
			alert.show();
			val = null;
		}

		return val;
	}

	void setUIBackColor() {
		setColor(getString(R.string.p_back_color));
	}

	void setUIFontColor() {
		setColor(getString(R.string.p_font_color));		
	}

	void setWBackColor() {
		setColor(getString(R.string.p_w_back_color));
	}

	void setWLBackColor() {
		setColor(getString(R.string.p_w_lock_back_color));
	}

	/**
	 * The stored colour is read as six hex digits with no '#'. If it is missing or can't be
	 * parsed, the picker starts from 0.
	 */
	void setColor(final String sOption){
		String oldColor = PropsUtil.getProp(sPathProps, sOption);
		int c = 0;
		try{
			c = Color.parseColor("#"+oldColor);
		}catch(Exception ignore){
		}
		Log.d(APP, "setColor "+sOption+" old:"+oldColor+" "+c);
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, c,
				new AmbilWarnaDialog.OnAmbilWarnaListener() {
					public void onOk(AmbilWarnaDialog dialog, int color) {
						// Drops the alpha byte and keeps six upper-case hex digits. For example,
						// 0xFF336699 is stored as "336699", the same form that validateBackColor
						// accepts.
						String val = String.format("%06X", 0xFFFFFF & color);
						Log.d(APP, "Color set to "+val+" x "+sOption);
						PropsUtil.setProp(sPathProps, sOption, val);
					}

					public void onCancel(AmbilWarnaDialog dialog){
					}
				});
		dialog.show();		
	}
	
	/**
	 * Runs only when the properties file does not exist yet, so existing settings are never
	 * overwritten. It writes only the booleans whose default is true and the ints whose default is
	 * not 0. Every other option is left absent from the file.
	 */
	public static void writeDefaultProperties(Activity act, String sFileProps) {
		File f = new File(sFileProps);
		if (f.exists()) {
			Log.d(APP, "writeDefaultProperties esco xe esiste gia' il file props");
			return;
		}

		String[] sprops = act.getResources().getStringArray(R.array.properties);
		if (sprops != null && sprops.length > 0) {
			for (String prop : sprops) {
				if (!prop.startsWith("p_title_")) {
					String name = act.getString(act.getResources().getIdentifier(prop, "string", act.getPackageName()));
					String[] vals = act.getString(act.getResources().getIdentifier(prop + "_typedef", "string", act.getPackageName())).split(":");
					if (vals[0].equals(Prop.TYPE_BOOLEAN) && vals[1].equals("true")) {
						Log.d(APP, "writeDefaultProperties " + prop + "=" + vals[1]);
						PropsUtil.setProp(sFileProps, name, true);
					}
					if (vals[0].equals(Prop.TYPE_INT) && !vals[1].equals("0")) {
						Log.d(APP, "writeDefaultProperties " + prop + "=" + vals[1]);
						PropsUtil.setProp(sFileProps, name, Integer
								.parseInt(vals[1]));
					}
				}
			}
		} else {
			Log.d(APP, "writeDefaultProperties esco xe non ho properties");
		}
	}
	
	/**
	 * Array adapter that inflates rows itself so it can show or hide the checkbox and style
	 * separator rows differently.
	 */
	private class MioAdapter extends ArrayAdapter<Prop> {
		Context cContext;
		int layoutResource;
		Prop[] props;

		public MioAdapter(Context context, int resource, Prop[] objects) {
			super(context, resource, objects);
			cContext = context;
			layoutResource = resource;
			props = objects;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = ((Activity) cContext)
						.getLayoutInflater();
				row = inflater.inflate(layoutResource, parent, false);
			}

			TextView titolo = (TextView) row.findViewById(R.id.ro_prop);
			titolo.setText(props[position].getName());
			titolo.setTag(position);

			TextView desc = (TextView) row.findViewById(R.id.ro_desc);
			desc.setText(props[position].getDesc());

			CheckBox check = (CheckBox) row.findViewById(R.id.ro_check);
			// The listener is replaced and the tag is reset before setChecked. Any change that
			// call fires is therefore written for this row's position, not for the position a
			// recycled row held before.
			check.setTag(position);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// isShown() is false for a row not yet on screen, such as one just inflated,
					// so the listener skips writing the file in that case.
					if (buttonView.isShown()) {
						int pos = (Integer) buttonView.getTag();
						Log.d(APP, "click pos:" + pos + " val:"
								+ isChecked);
						props[pos].setValue(Boolean.toString(isChecked));
						PropsUtil.setProp(sPathProps, props[pos].getName(),
								isChecked);
					}
				}

			});
			if (!props[position].isHasCheckbox()) {
				check.setVisibility(View.GONE);
			} else {
				check.setVisibility(View.VISIBLE);
			}
			if (props[position].isHasCheckbox()
					&& Boolean.parseBoolean(props[position].getValue())) {
				check.setChecked(true);
			} else {
				check.setChecked(false);
			}

			// Separators get a coloured background, larger text and no description. Other rows
			// reset all three, because a recycled view may have been a separator.
			if (props[position].getType().equals(Prop.TYPE_SEP)){
				desc.setVisibility(View.GONE);
				row.setBackgroundColor(Color.rgb(220, 120, 0));
				titolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}else{
				row.setBackgroundColor(Color.BLACK);
				desc.setVisibility(View.VISIBLE);
				titolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
			return row;
		}

		public Prop[] getProps() {
			return props;
		}

	}

	/**
	 * One settings row, filled from resources by caricaLista. value mirrors what is stored in the
	 * properties file, and getName() is the key used there.
	 */
	private class Prop {
		private String	key			= null;
		private String	type		= null;
		private String	def			= null;
		private String	name		= null;
		private String	desc		= null;
		private String	dep			= null;
		private String	validate	= null;

		private boolean	hasCheckbox	= false;
		private String	value		= null;
		/**
		 * The defaults min 0 and max 100 apply to int options whose typedef gives no bounds.
		 */
		private int		min			= 0;
		private int		max			= 100;
		
		public static final String	TYPE_SEP	 = "separator";
		public static final String	TYPE_STRING	 = "string";
		public static final String	TYPE_INT	 = "int";
		public static final String	TYPE_BOOLEAN = "bool";
		public static final String	TYPE_FUNC	 = "func";
		
		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getDef() {
			return def;
		}

		public void setDef(String def) {
			this.def = def;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public boolean isHasCheckbox() {
			return hasCheckbox;
		}

		public void setHasCheckbox(boolean hasCheckbox) {
			this.hasCheckbox = hasCheckbox;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public int getMin() {
			return min;
		}

		public void setMin(int min) {
			this.min = min;
		}

		public int getMax() {
			return max;
		}

		public void setMax(int max) {
			this.max = max;
		}

		public String getDep() {
			return dep;
		}

		public void setDep(String dep) {
			this.dep = dep;
		}

		public String getValidate() {
			return validate;
		}

		public void setValidate(String validate) {
			this.validate = validate;
		}
	}

}
