/*
 * A text span that draws text in the Raleway typeface from the app's assets with subpixel text
 * positioning; the typeface is loaded once into a static field and shared by all instances.
 */
package com.jalvomex.navtrack;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class MenuFont extends MetricAffectingSpan {
	private static Typeface tf;	
    /**
     * Measuring and drawing set the same typeface and flag, so measured widths match the drawn
     * text.
     */
    @Override public void updateMeasureState(TextPaint p) {
         p.setTypeface(tf);
         p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);       
    }

    @Override public void updateDrawState(TextPaint tp) {
        tp.setTypeface(tf);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);           
    }
    public MenuFont(Context context) {
    	   // Load the font from assets once and share it
		if(tf==null) {
			tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Raleway-Regular.ttf");
		}
    }
}
