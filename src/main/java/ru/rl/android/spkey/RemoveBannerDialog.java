/*
 * Activity shown as an untitled popup at the top of the screen. It renders the remove-banner HTML
 * string into a text view and closes when that text is tapped.
 */
package ru.rl.android.spkey;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ru.rl.android.spkey.core.Helper;

public class RemoveBannerDialog extends Activity {
	
	private TextView contentTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features have to be requested before any content is set, so this and the gravity
		// change come before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getAttributes().gravity = Gravity.TOP;
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remove_banner);
		
		contentTextView = (TextView) findViewById(R.id.contentTextView);
		if (contentTextView != null) {
			String htmlString = getResources().getString(R.string.remove_banner_text);
			contentTextView.setText(Helper.textViewHtml(this, htmlString));
		}

        // Tapping anywhere on the text closes the popup.
        contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}
	
}
