/*
 * Static helpers for packed ARGB int colours: preset greys and translucent whites and blacks,
 * brightness tests, weighted channel blending, alpha handling and hex formatting through
 * Helper.toHexString. mix is the blending core that middle and overlay build on, and it averages
 * each channel on its own. No method keeps state between calls. setAlphaIfAllowed applies view
 * alpha only on API levels that have it.
 */
package ru.rl.android.spkey.core;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

public final class ColorHelper {

	  public static final int LLGRAY = Color.rgb(235, 235, 235); 
	  public static final int LLLGRAY = Color.rgb(248, 248, 248); 
	  public static final int DDGRAY = Color.rgb(51, 51, 51); 
	  public static final int DDDGRAY = Color.rgb(21, 21, 21); 
	  public static final int LTRANSPARENT = Color.argb(0, 255, 255, 255); 

	  public static final int WHITE_HALF_TRANSPARENT = Color.argb(127, 255, 255, 255); 
	  public static final int WHITE_TWOTHIRDS_TRANSPARENT = Color.argb(170, 255, 255, 255);
	  public static final int WHITE_THIRD_TRANSPARENT = Color.argb(85, 255, 255, 255);
	  
	  public static final int BLACK_HALF_TRANSPARENT = Color.argb(127, 0, 0, 0); 
	  public static final int BLACK_TWOTHIRDS_TRANSPARENT = Color.argb(170, 0, 0, 0);
	  public static final int BLACK_THIRD_TRANSPARENT = Color.argb(85, 0, 0, 0);
	  
	  /**
	   * Alpha is ignored and the mean uses integer division; e.g. (100,150,130) sums to 380, the
	   * mean is 126, so the colour counts as dark.
	   */
	  public static boolean isDark(int c) {
		    final int r = Color.red(c);
		    final int g = Color.green(c);
		    final int b = Color.blue(c);
		    return (r + g + b) / 3 < 128;
	  }
	  
	  public static boolean isLight(int c) {
		  return !isDark(c);
	  }


	  /**
	   * Equal-weight mix, so every channel, alpha included, is averaged and truncated.
	   */
	  public static int middle(int color1, int color2) {
	    return mix(color1,1,color2,1);
	  }
	  
	  
	  /**
	   * Each ARGB channel is averaged with weights b1 and b2, normalised by their sum, and then
	   * truncated; e.g. opaque black and opaque white at weights 1 and 1 give alpha 255 and RGB
	   * 127.
	   */
	  public static int mix(int color1, float b1, int color2, float b2) {
		    // Two zero weights would make normy zero and divide by it, so they fall back to an
		    // even mix.
		    if ((b1 == 0) && (b2 == 0)){
		    	b1 = b2 = 1;
		    }
		    
		    final int a1 = Color.alpha(color1);
		    final int r1 = Color.red(color1);
		    final int g1 = Color.green(color1);
		    final int b11 = Color.blue(color1);
		    
		    final int a2 = Color.alpha(color2);
		    final int r2 = Color.red(color2);
		    final int g2 = Color.green(color2);
		    final int b22 = Color.blue(color2);
		    
		    final float normy = b1 + b2;
		    final int A = (int) ((a1 * b1 / normy) + (a2 * b2 / normy));
		    final int R = (int) ((r1 * b1 / normy) + (r2 * b2 / normy));
		    final int G = (int) ((g1 * b1 / normy) + (g2 * b2 / normy));
		    final int B = (int) ((b11 * b1 / normy) + (b22 * b2 / normy));
		    
		    return android.graphics.Color.argb(A, R, G, B);
	  }
	  
	  
	  /**
	   * Writes '#' and then two lowercase hex digits per channel in ARGB order; e.g. opaque
	   * (1,2,3) becomes "#ff010203".
	   */
	  public static String toString(int c) {
		  StringBuffer sb = new StringBuffer(9).append('#');
		  Helper.toHexString(sb, Color.alpha(c), 2);
		  Helper.toHexString(sb, Color.red(c), 2);
		  Helper.toHexString(sb, Color.green(c), 2);
		  Helper.toHexString(sb, Color.blue(c), 2);
		  return sb.toString(); 
	  }
	  
	  /**
	   * Color.rgb builds a fully opaque result, so the input's alpha is not kept.
	   */
	  public static int invert(int c) {
		    final int r = Color.red(c);
		    final int b = Color.blue(c);
		    final int g = Color.green(c);
		    return Color.rgb((255-r), (255-g), (255-b));
	  }
	  
	  /**
	   * Replaces only the top byte, and a is masked to 8 bits, so 300 becomes 44.
	   */
	  public static int setAlpha(int c, int a) {
		  return (c & 0x00FFFFFF) | ((a & 0xFF) << 24 );
	  }
	  
	  /**
	   * Scales the existing alpha by a/255; e.g. alpha 200 dimmed by 128 gives 100 after
	   * truncation.
	   */
	  public static int dim(int c, int a) {
		  final int ca = Color.alpha(c);
		  final int na = (int)(ca*a/255f);
		  return setAlpha(c, na);
	  }
	  
	  public static boolean isTransparent(int color) {
		  return Color.alpha(color) == 0;
	  }
	  
	  /**
	   * Uses front alpha as the blend weight: alpha 255 gives the back weight 0 and returns the
	   * front, and alpha 0 returns the back exactly.
	   */
	  public static int overlay(int front, int back) {
		  final int a = Color.alpha(front);
		  return mix(front,a,  back, 255-a);
	  }
	  
	  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	  public static void setAlphaIfAllowed(View v, float a){
		  // View.setAlpha exists only from Honeycomb on, so older devices skip the call without
		  // error.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			  v.setAlpha(a);
		  }
	  }
	  
	  /**
	   * Truncates, so 0.5f maps to 127, not 128.
	   */
	  public static int alphaToInt(float f) {
		  return (int) (f * 255);
	  }
	  
	  public static float alphaToFloat(int i) {
		  return (float) i / 255; 
	  }
	  
}
