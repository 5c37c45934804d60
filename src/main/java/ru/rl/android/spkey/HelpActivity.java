/*
 * Help screen. It applies the help theme, inflates the help layout and fills each gesture image
 * view with a picture drawn from a raw SVG resource. The close and more buttons share one click
 * handler. "More" turns the help URL string into an Intent, starts it and then closes. The
 * activity also finishes whenever it pauses.
 */
package ru.rl.android.spkey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.net.URISyntaxException;

import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.log.Logger;

public class HelpActivity extends Activity implements View.OnClickListener {

	private Button mCloseButton;
	private Button mMoreButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout inflates with it.
		setTheme(R.style.HelpDialogTheme);
		setContentView(R.layout.activity_help);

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
		// A view id missing from the layout is skipped, so a layout may leave out any of these
		// images.
		if (imageView != null) {
			SVG svg = SVGParser.getSVGFromResource(getResources(), svgId);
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
			final String string = getResources().getString(R.string.help_url);
			// A URISyntaxException is only logged, and the screen still finishes afterwards.
			try {
				Intent intent = Intent.parseUri(string, 0);
				startActivity(intent);
			} catch (URISyntaxException ex) {
				Logger.error("Can't parse help URI", ex);
			}
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
}
