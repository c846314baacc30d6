/*
 * A centred dialog with a message, a no button and a yes button in red for a deletion, without a
 * title (see MessageDialog).
 */
package com.dorsavik.android.orbit.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;

import com.dorsavik.android.orbit.R;

public class SelfNoTitleDoubleDeleteButtonDialog extends MessageDialog {

	public interface onNoOnclickListener extends NoListener {
	}

	public interface onYesOnclickListener extends YesListener {
	}

	public SelfNoTitleDoubleDeleteButtonDialog(Context context) {
		super(context, false, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((Button) findViewById(R.id.yes)).setTextColor(Color.RED);
	}

	public void setNoOnclickListener(int textId, onNoOnclickListener onNoOnclickListener) {
		setNo(getContext().getString(textId), onNoOnclickListener);
	}

	public void setYesOnclickListener(int textId, onYesOnclickListener onYesOnclickListener) {
		setYes(getContext().getString(textId), onYesOnclickListener);
	}
}
