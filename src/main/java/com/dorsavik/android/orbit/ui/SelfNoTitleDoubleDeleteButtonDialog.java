/*
 * A centred dialog with a message, a no button and a yes button in red for a deletion, without a
 * title.
 * The texts and callbacks given to the setters are kept until onCreate builds the views, so they
 * are set before show(). Each button only calls its callback.
 */
package com.dorsavik.android.orbit.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class SelfNoTitleDoubleDeleteButtonDialog extends Dialog {
	private TextView messageTv;
	private Button no;
	private Button yes;
	private String messageStr;
	private String noStr;
	private String yesStr;
	private onNoOnclickListener noOnclickListener;
	private onYesOnclickListener yesOnclickListener;

	public interface onNoOnclickListener {
		public void onNoClick();
	}

	public interface onYesOnclickListener {
		public void onYesClick();
	}

	public SelfNoTitleDoubleDeleteButtonDialog(Context context) {
		super(context, R.style.MyDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_button_dialog_layout);
		initView();
		initData();
		initEvent();
	}

	private void initView() {
		findViewById(R.id.title).setVisibility(View.GONE);
		messageTv = (TextView) findViewById(R.id.message);
		no = (Button) findViewById(R.id.no);
		yes = (Button) findViewById(R.id.yes);
		yes.setTextColor(Color.RED);
	}

	/**
	 * Puts the texts given to the setters into the views; a button without a label keeps the
	 * layout's default.
	 */
	private void initData() {
		messageTv.setText(messageStr);
		if (noStr != null) {
			no.setText(noStr);
		}
		if (yesStr != null) {
			yes.setText(yesStr);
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

	public void setMessage(String message) {
		messageStr = message;
	}

	public void setNoOnclickListener(int textId, onNoOnclickListener onNoOnclickListener) {
		noStr = getContext().getString(textId);
		noOnclickListener = onNoOnclickListener;
	}

	public void setYesOnclickListener(int textId, onYesOnclickListener onYesOnclickListener) {
		yesStr = getContext().getString(textId);
		yesOnclickListener = onYesOnclickListener;
	}
}
