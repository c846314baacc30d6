/*
 * A ButtonDialog on self_button_dialog_layout: a title line, which a dialog without a title hides,
 * a message, and a "no" button, which a one-button dialog hides. The title and message given to
 * the setters are kept until onCreate, as the button texts are.
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public abstract class MessageDialog extends ButtonDialog {
	private final boolean titled;
	private final boolean hasNo;
	private CharSequence titleStr;
	private String messageStr;

	protected MessageDialog(Context context, boolean titled, boolean hasNo) {
		super(context, R.layout.self_button_dialog_layout);
		this.titled = titled;
		this.hasNo = hasNo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView titleTv = findViewById(R.id.title);
		if (titled) {
			titleTv.setText(titleStr);
		} else {
			titleTv.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.message)).setText(messageStr);
		if (!hasNo) {
			findViewById(R.id.no).setVisibility(View.GONE);
		}
	}

	protected void setTitleText(CharSequence title) {
		titleStr = title;
	}

	public void setMessage(String message) {
		messageStr = message;
	}

	public void setMessage(int messageId) {
		messageStr = getContext().getString(messageId);
	}
}
