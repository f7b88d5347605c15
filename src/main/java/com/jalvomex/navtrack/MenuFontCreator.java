/*
 * Wraps a string in a SpannableString covered end to end by a MenuFont span, so it is shown in the
 * menu typeface.
 */
package com.jalvomex.navtrack;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

public class MenuFontCreator {
	
	public static SpannableString createText(Context context, String text) {
	  SpannableString s = new SpannableString(text);
	  s.setSpan(new MenuFont(context), 0, s.length(),
	          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	  return s;
	}
	
}
