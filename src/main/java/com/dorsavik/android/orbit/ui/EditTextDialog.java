/*
 * A centred dialog with an optional title, one text field and a no and a yes button (see
 * ButtonDialog). The title (from the two-argument constructor) and the preset text are kept until
 * onCreate builds the views; without a title the title line is hidden. getInputText() returns
 * the text as typed.
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class EditTextDialog extends ButtonDialog {
	private EditText editText;
	private String titleStr;
	private String presetText;

	public interface onNoOnclickListener extends NoListener {
	}

	public interface onYesOnclickListener extends YesListener {
	}

	public EditTextDialog(Context context) {
		super(context, R.layout.edit_text_dialog_layout);
	}

	public EditTextDialog(Context context, String title) {
		this(context);
		titleStr = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView titleTv = findViewById(R.id.title);
		editText = findViewById(R.id.edit_text);
		if (titleStr == null) {
			titleTv.setVisibility(View.GONE);
		} else {
			titleTv.setText(titleStr);
		}
		if (presetText != null) {
			editText.setText(presetText);
		}
	}

	/**
	 * The text in the field; only valid once the dialog has been shown.
	 */
	public String getInputText() {
		return editText.getText().toString();
	}

	/**
	 * Presets the field's text; it takes effect when the dialog is first shown.
	 */
	public void setPresetText(String presetText) {
		this.presetText = presetText;
	}

	public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
		setNo(null, onNoOnclickListener);
	}

	public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
		setYes(null, onYesOnclickListener);
	}
}
