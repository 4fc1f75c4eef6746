// Stand-in for the Facebook SDK's login screen and share dialogs: a plain screen showing what is
// asked, with an optional text field (the user id to log in as, a game request's recipient ids),
// OK and Cancel. OK returns the field's text as "value", or an "error" when the field is empty.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FacebookStandInActivity extends Activity {
	public static final String EXTRA_PROMPT = "prompt";
	public static final String EXTRA_HINT = "hint";
	public static final String EXTRA_VALUE = "value";
	public static final String EXTRA_ERROR = "error";

	private EditText mField;

	public static Intent intent(Context context, String prompt, String hint, String value) {
		return new Intent(context, FacebookStandInActivity.class)
				.putExtra(EXTRA_PROMPT, prompt).putExtra(EXTRA_HINT, hint).putExtra(EXTRA_VALUE, value);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView prompt = new TextView(this);
		prompt.setText(getIntent().getStringExtra(EXTRA_PROMPT));
		layout.addView(prompt);
		final String hint = getIntent().getStringExtra(EXTRA_HINT);
		if (hint != null) {
			mField = new EditText(this);
			mField.setHint(hint);
			mField.setText(getIntent().getStringExtra(EXTRA_VALUE));
			layout.addView(mField);
		}
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			Intent data = new Intent();
			if (mField != null) {
				String value = mField.getText().toString().trim();
				if (value.isEmpty()) {
					data.putExtra(EXTRA_ERROR, hint + " missing");
				} else {
					data.putExtra(EXTRA_VALUE, value);
				}
			}
			setResult(RESULT_OK, data);
			finish();
		});
		layout.addView(ok);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		layout.addView(cancel);
		setContentView(layout);
	}
}
