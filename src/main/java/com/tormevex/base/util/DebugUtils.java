/*
 * Shows a response in a dialog on the current instance after laying the text out as indented JSON.
 * stringToJSON walks the characters one by one. It breaks lines after braces, brackets and commas
 * and indents with one tab per nesting level.
 */
package com.tormevex.base.util;

import android.app.AlertDialog;

import com.tormevex.base.ETApplication;

public class DebugUtils {
	/**
	 * Returns number tabs; zero or a negative count gives an empty string.
	 */
	private static String getSpaceOrTab(int number) {  
        StringBuffer sb = new StringBuffer();  
        for (int i = 0; i < number; i++) {  
            sb.append('\t');  
        }  
        return sb.toString();  
    }  
	
	public static void showReuqestResult(String title, String msg){
		// Any exception, including one from a null msg reaching stringToJSON, is printed and no
		// dialog is shown.
		try{
			if(ETApplication.getCurrentInstance() != null){
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(ETApplication.getCurrentInstance());
				alt_bld.setTitle(title);
				alt_bld.setMessage(stringToJSON(msg));
				AlertDialog alert = alt_bld.create();
				alert.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Works on raw characters without tracking quotes, so these characters inside string values
	 * are laid out too. For example, {"a":1,"b":[]} becomes "{", then a tab and "a": 1,, then a
	 * tab and "b": [], then "}" on its own line.
	 */
	public static String stringToJSON(String jsons) {  
        StringBuffer sb = new StringBuffer();  
        int tag = 0;  
        char last = '\0';  
        int len = jsons.length();  
        for (int i = 0; i < len; i++) {  
            char c = jsons.charAt(i);  
            if (c == '{') {  
                tag++;  
                sb.append(c + "\n");  
                sb.append(getSpaceOrTab(tag));  
            } else if (c == '}') {  
                // Extra closers can drive tag below zero, which gives no indent.
                tag--;  
                sb.append("\n");  
                sb.append(getSpaceOrTab(tag));  
                sb.append(c);  
            } else if (c == ',') {  
                sb.append(c + "\n");  
                sb.append(getSpaceOrTab(tag));  
            } else if (c == ':') {  
                sb.append(c + " ");  
            } else if (c == '[') {  
                tag++;  
                // An empty pair [] stays on one line: the bracket is written without a break, and
                // the ']' branch then sees last == '['.
                if (i + 1 < len && jsons.charAt(i + 1) == ']') {  
                    sb.append(c);  
                } else {  
                    sb.append(c + "\n");  
                    sb.append(getSpaceOrTab(tag));  
                }  
            } else if (c == ']') {  
                tag--;  
                if (last == '[') {  
                    sb.append(c);  
                } else {  
                    sb.append("\n" + getSpaceOrTab(tag) + c);  
                }  
            } else {  
                sb.append(c);  
            }  
            last = c;  
        }  
        return sb.toString();  
    }  

}
