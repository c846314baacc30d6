/*
 * Wraps a ProgressDialog that cannot be cancelled and whose content is replaced by a loaded layout
 * holding its own progress bar and title. show() installs that layout, setProgress and setTitle
 * update it, and dismiss() releases the dialog, so isShowing() reports false afterwards.
 */
package com.dorsavik.android.orbit.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

/*
 * 自定义的Progrss dialog
 */
public class Self_ProgressDialog {
	private ProgressDialog pd;
	private TextView mTitle;
	private View view;
	private Context mContext;
	private RelativeLayout.LayoutParams params;
	private ProgressBar mProgressIcon;

	/**
	 * Neither the back key nor an outside tap can cancel the dialog; it closes only through
	 * dismiss().
	 */
	public Self_ProgressDialog(Context context) {
		mContext = context;
		pd = new ProgressDialog(context, R.style.MyDialog);
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(false);
		pd.setMax(100);
		pd.setIndeterminate(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		view = LayoutInflater.from(context).inflate(R.layout.self_dialog_progress, null);
		mProgressIcon = view.findViewById(R.id.progress);
		mTitle = view.findViewById(R.id.progress_title);
		mProgressIcon.setProgress(0);
		mProgressIcon.setMax(100);
		mProgressIcon.setVisibility(View.VISIBLE);
		// Returning false leaves every key to default handling, which does not close the dialog
		// because setCancelable(false) is set.
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});
	}

	public void dismiss() {
		if (isShowing()) {
			pd.dismiss();
		}
		pd = null;
	}

	public boolean isShowing() {
		return pd != null && pd.isShowing();
	}

	/**
	 * 更新进度条，进度大于0时同时更新标题文字
	 * 
	 * @param percentage
	 * @param processname
	 */
	public void setProgress(int percentage, String processname) {
		// The range is 0 to 100 from setMax. A percentage of 0 moves the bar but keeps the title,
		// while setProgress(30, "Sync") updates both.
		if (mProgressIcon != null) {
			mProgressIcon.setProgress(percentage);
		}
		if (percentage > 0 && mTitle != null) {
			mTitle.setText(processname);
		}
	}

	public void setTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}

	}

	public void show() {
		if (pd == null || isShowing()) {
			return;
		}
		pd.show();
		// The content is set after pd.show() so that it replaces the layout the dialog builds when
		// it is first shown. The early return above keeps it from being set twice.
		pd.setContentView(view, params);
	}

	public void setTitle(int resId) {
		if (mTitle != null) {
			mTitle.setText(resId);
		}

	}

}
