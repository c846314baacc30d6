/*
 * A centred dialog with a title, a message and one button, which setX/setY can move off centre.
 * The texts and callbacks given to the setters are kept until onCreate builds the views, so they
 * are set before show(). Each button only calls its callback.
 */
package com.dorsavik.android.orbit.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class SelfSingleButtonDialog extends Dialog {
	private TextView titleTv;
	private TextView messageTv;
	private Button yes;
	private CharSequence titleStr;
	private String messageStr;
	private String yesStr;
	private onYesOnclickListener yesOnclickListener;

	public interface onYesOnclickListener {
		public void onYesClick();
	}

	public SelfSingleButtonDialog(Context context) {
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
		titleTv = (TextView) findViewById(R.id.title);
		messageTv = (TextView) findViewById(R.id.message);
		findViewById(R.id.no).setVisibility(View.GONE);
		yes = (Button) findViewById(R.id.yes);
	}

	/**
	 * Puts the texts given to the setters into the views; a button without a label keeps the
	 * layout's default.
	 */
	private void initData() {
		titleTv.setText(titleStr);
		messageTv.setText(messageStr);
		if (yesStr != null) {
			yes.setText(yesStr);
		}
	}

	// The buttons only call their callbacks; closing the dialog is left to them.
	private void initEvent() {
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (yesOnclickListener != null) {
					yesOnclickListener.onYesClick();
				}
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		titleStr = title;
	}

	@Override
	public void setTitle(int titleId) {
		titleStr = getContext().getString(titleId);
	}

	public void setMessage(String message) {
		messageStr = message;
	}

	public void setMessage(int messageId) {
		messageStr = getContext().getString(messageId);
	}

	public void setYesOnclickListener(int textId, onYesOnclickListener onYesOnclickListener) {
		yesStr = getContext().getString(textId);
		yesOnclickListener = onYesOnclickListener;
	}

	/**
	 * Moves the window sideways by x pixels from the centre.
	 */
	public void setX(int x) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.x = x;
		getWindow().setAttributes(lp);
	}

	/**
	 * Moves the window down by y pixels from the centre; a negative y moves it up.
	 */
	public void setY(int y) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.y = y;
		getWindow().setAttributes(lp);
	}
}
