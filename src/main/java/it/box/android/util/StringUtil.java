/*
 * Deletes one element from an array by copying it into a list.
 */
package it.box.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtil{
	/**
	 * Cancella l'elemento dall'array
	 * @param buff
	 * @param pos
	 * @return
	 */
    public static String[] deleteElement(String[]buff,int pos){
		String[] ret=null;
		// A null array returns null.
		if (buff==null){
		} else if (buff.length==0){
			ret=buff;
		} else if (buff.length==1){
			// With a single element, the result is empty whatever pos is.
			ret=new String[0];
		} else {
			ArrayList<String> al=new ArrayList<String>();
			List<String> l=Arrays.asList(buff);
			al.addAll(l);
	        al.remove(pos);	
	        ret=new String[al.size()];
	        al.toArray(ret);
		}
		return ret;

	}
}
