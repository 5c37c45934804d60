package ru.rl.android.spkey.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.log.Logger;
import ru.rl.android.spkey.im.KeyboardView;

/**
 * Keyboard view that reads its status from the SphereKeyboardView styled attributes.
 */
public class SphereKeyboardView extends KeyboardView {
	
	/**
	 * Stays 0 if reading the attribute throws; otherwise it takes the styled value.
	 */
	private int status = 0; 
	
	public SphereKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors run init after the superclass has finished constructing the view.
		init(context, attrs);
	}
	
	public SphereKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Redraws every key, for example after a shift change alters key labels.
	 */
	public void repaint() {
		invalidateAllKeys();
	}   
	
	protected void init(Context context, AttributeSet attrs) {	
		
		status = 0; 
		
        // Reads attributes from the XML tag itself, with no default style attribute or resource.
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,R.styleable.SphereKeyboardView,0,0);
        try {

        	// An unset attribute yields 1.
        	status = typeArray.getInt(R.styleable.SphereKeyboardView_status, 1);        	
        	
        } catch(Exception ex) {
        	Logger.error("Init SphereKeyboardView error", ex);
        } finally {
        	// Recycled in finally so the TypedArray is returned even when reading fails.
        	typeArray.recycle();
        }
        
        
        setProximityCorrectionEnabled(true);
	}	
	
	public int getStatus(){
		return this.status;
	}

}
