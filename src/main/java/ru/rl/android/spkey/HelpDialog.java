/*
 * Shows the same help content as a Dialog on any Context. It picks the landscape layout when the
 * default display is wider than it is tall. Button setup, the SVG image loading and the "more"
 * link work as in the activity, with resources taken from getContext(). finish() just dismisses
 * the dialog, so the click handler closes it the same way on both paths.
 */
package ru.rl.android.spkey;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.net.URISyntaxException;

import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.log.Logger;

public class HelpDialog extends Dialog implements View.OnClickListener {

	private Button mCloseButton;
	private Button mMoreButton;

	public HelpDialog(Context context) {
		super(context);
	}

	public HelpDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public HelpDialog(Context context, int theme) {
		super(context, theme);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout is chosen once, in onCreate, from the display's pixel size. Later rotation
		// does not swap it.
		WindowManager winManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		if (winManager != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			winManager.getDefaultDisplay().getMetrics(metrics);
			// For example, 1920x1080 picks activity_help_land, while 1080x1920 or a square display
			// picks activity_help.
			if (metrics.widthPixels > metrics.heightPixels) {
				setContentView(R.layout.activity_help_land);
			} else {
				setContentView(R.layout.activity_help);
			}
		} else {
			// With no window manager the portrait layout is used.
			setContentView(R.layout.activity_help);
		}

		mCloseButton = (Button) findViewById(R.id.closeButton);
		if (mCloseButton != null) {
			mCloseButton.setOnClickListener(this);
		}
		mMoreButton = (Button) findViewById(R.id.moreButton);
		if (mMoreButton != null) {
			mMoreButton.setOnClickListener(this);
		}
		
		initImageView(R.id.help_swipe_up_view, R.raw.help_swipe_up);
		initImageView(R.id.help_swipe_right_view, R.raw.help_swipe_right);
		initImageView(R.id.help_swipe_down_view, R.raw.help_swipe_down);
		initImageView(R.id.help_swipe_left_view, R.raw.help_swipe_left);
		
		initImageView(R.id.help_hold_menu_view, R.raw.help_hold_menu);
		
		initImageView(R.id.help_hold_shift_view, R.raw.help_hold_shift);
		initImageView(R.id.help_hold_dot_view, R.raw.help_hold_dot);
		initImageView(R.id.help_hold_accents_view, R.raw.help_hold_accents);
	}
	
	private void initImageView(int viewId, int svgId) {
		final ImageView imageView = (ImageView) findViewById(viewId);
		if (imageView != null) {
			SVG svg = SVGParser.getSVGFromResource(getContext().getResources(), svgId);
			PictureDrawable drawable = svg.createPictureDrawable();
			imageView.setImageDrawable(drawable);
			Helper.setSoftwareLayerType(imageView);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mCloseButton) {
			finish();
		} else if (v == mMoreButton) {
			final String string = getContext().getResources().getString(R.string.help_url);
			try {
				Intent intent = Intent.parseUri(string, 0);
				// NEW_TASK is needed because the dialog's context may not be an Activity, and
				// starting an activity from a non-Activity context without it throws.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				getContext().startActivity(intent);
			} catch (URISyntaxException ex) {
				Logger.error("Can't parse help URI", ex);
			}
			// The dialog is dismissed whether or not the URI parsed.
			finish();
		}
	}

	/**
	 * This only dismisses the dialog.
	 */
	public void finish() {
		dismiss();
	}
}
