/*
 * Shows a dialog with the app's about text, rendered from an HTML string resource through
 * Helper.textViewHtml, and a close button that dismisses it.
 */
package ru.rl.android.spkey;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.rl.android.spkey.core.Helper;

public class AboutDialog extends Dialog implements View.OnClickListener {
	private TextView contentTextView;
	private Button closeButton;
	private Context mContext;
	
	public AboutDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		setContentView(R.layout.activity_about);
		
		contentTextView = (TextView)findViewById(R.id.contentTextView);
		// Both views are null-checked, so a layout lacking them still opens the dialog, just
		// without text or a working close button.
		if (contentTextView != null) {
			String html = mContext.getResources().getString(R.string.about_text);
			contentTextView.setText(Helper.textViewHtml(mContext, html));
		}
		
		closeButton = (Button)findViewById(R.id.closeButton);
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			dismiss();
		}
	}
}
