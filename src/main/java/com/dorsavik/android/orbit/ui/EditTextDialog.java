/*
 * A centred dialog with an optional title, one text field and a no and a yes button. The title
 * (from the two-argument constructor), the preset text and the callbacks are kept until onCreate
 * builds the views; without a title the title line is hidden. Each button only calls its
 * callback, and getCurrPassword() returns the text as typed.
 */
package com.dorsavik.android.orbit.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class EditTextDialog extends Dialog {
	private TextView titleTv;
	private EditText editText;
	private Button no;
	private Button yes;
	private String titleStr;
	private String currentPass;
	private onNoOnclickListener noOnclickListener;
	private onYesOnclickListener yesOnclickListener;

	public interface onNoOnclickListener {
		public void onNoClick();
	}

	public interface onYesOnclickListener {
		public void onYesClick();
	}

	public EditTextDialog(Context context) {
		super(context, R.style.MyDialog);
	}

	public EditTextDialog(Context context, String title) {
		this(context);
		titleStr = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_text_dialog_layout);
		initView();
		initData();
		initEvent();
	}

	private void initView() {
		titleTv = (TextView) findViewById(R.id.title);
		editText = (EditText) findViewById(R.id.edit_text);
		no = (Button) findViewById(R.id.no);
		yes = (Button) findViewById(R.id.yes);
	}

	private void initData() {
		if (titleStr == null) {
			titleTv.setVisibility(View.GONE);
		} else {
			titleTv.setText(titleStr);
		}
		if (currentPass != null) {
			editText.setText(currentPass);
		}
	}

	// The buttons only call their callbacks; closing the dialog is left to them.
	private void initEvent() {
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (noOnclickListener != null) {
					noOnclickListener.onNoClick();
				}
			}
		});
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (yesOnclickListener != null) {
					yesOnclickListener.onYesClick();
				}
			}
		});
	}

	/**
	 * The text in the field; only valid once the dialog has been shown.
	 */
	public String getCurrPassword() {
		return editText.getText().toString();
	}

	/**
	 * Presets the field's text; it takes effect when the dialog is first shown.
	 */
	public void setCurrentPass(String currentPass) {
		this.currentPass = currentPass;
	}

	public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
		noOnclickListener = onNoOnclickListener;
	}

	public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
		yesOnclickListener = onYesOnclickListener;
	}
}
