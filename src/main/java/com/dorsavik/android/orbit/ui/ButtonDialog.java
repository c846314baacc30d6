/*
 * What the app's own dialogs share: the MyDialog style, a layout with a "no" and a "yes" button,
 * and button labels and callbacks that the setters keep until onCreate builds the views, so they
 * are set before show(). A button without a label keeps the layout's; each button only calls its
 * callback, and closing the dialog is left to it. Each dialog names its own listener types, which
 * extend NoListener and YesListener.
 */
package com.dorsavik.android.orbit.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorsavik.android.orbit.R;

public abstract class ButtonDialog extends Dialog {
	private final int layoutId;
	private String noStr;
	private String yesStr;
	private NoListener noListener;
	private YesListener yesListener;

	public interface NoListener {
		public void onNoClick();
	}

	public interface YesListener {
		public void onYesClick();
	}

	protected ButtonDialog(Context context, int layoutId) {
		super(context, R.style.MyDialog);
		this.layoutId = layoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		Button no = findViewById(R.id.no);
		Button yes = findViewById(R.id.yes);
		if (noStr != null) {
			no.setText(noStr);
		}
		if (yesStr != null) {
			yes.setText(yesStr);
		}
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (noListener != null) {
					noListener.onNoClick();
				}
			}
		});
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (yesListener != null) {
					yesListener.onYesClick();
				}
			}
		});
	}

	protected void setNo(String label, NoListener listener) {
		noStr = label;
		noListener = listener;
	}

	protected void setYes(String label, YesListener listener) {
		yesStr = label;
		yesListener = listener;
	}
}
