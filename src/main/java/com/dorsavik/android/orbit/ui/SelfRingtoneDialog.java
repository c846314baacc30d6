/*
 * Shows a centered dialog that lists up to five ringtone rows plus a "no" control, and reports
 * taps through callbacks the caller supplies. The constructor takes the selected row index and a
 * row count. onCreate loads the layout, looks up the views, wires the click handlers and hides
 * rows four and five when the count is below five. show() then marks the selected row by making
 * its image visible. Callbacks live in fields that are read only when a tap happens, so the
 * setters can be called before or after the dialog is shown.
 */
package com.dorsavik.android.orbit.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class SelfRingtoneDialog extends Dialog {
	/**
	 * ringtone_index is a zero-based row position used by show(). ringtone_max is only compared
	 * against 5 in onCreate, so any value of 5 or more keeps all five rows. No views exist yet at
	 * this point; they are looked up in onCreate.
	 */
	public SelfRingtoneDialog(Context mContext, int ringtone_index, int ringtone_max) {
		super(mContext, R.style.RingtoneDialog);
		this.mContext = mContext;
		this.ringtone_index = ringtone_index;
		this.ringtone_max = ringtone_max;
	}

	private TextView no;
	private RelativeLayout ringtone1_layout;
	private RelativeLayout ringtone2_layout;
	private RelativeLayout ringtone3_layout;
	private RelativeLayout ringtone4_layout;
	private RelativeLayout ringtone5_layout;
	private TextView ringtone1_txt;
	private TextView ringtone2_txt;
	private TextView ringtone3_txt;
	private TextView ringtone4_txt;
	private TextView ringtone5_txt;
	private ImageView ringtone1_img;
	private ImageView ringtone2_img;
	private ImageView ringtone3_img;
	private ImageView ringtone4_img;
	private ImageView ringtone5_img;
	private View ringtone4_divide;
	private View ringtone5_divide;
	private Context mContext;
	/**
	 * Zero-based selected row: 0 marks row one and 4 marks row five. Any other value leaves every
	 * image unchanged in show().
	 */
	private int ringtone_index;
	/**
	 * Any value below 5, such as 3 or 4, hides both rows four and five. The count is never used to
	 * hide rows one to three, so a value of 4 still shows only three rows.
	 */
	private int ringtone_max;
	private static final String TAG = "SelfRingtoneDialog";

	public interface onNoOnclickListener {
		public void onNoClick();
	}

	public interface onRingtone1OnclickListener {
		public void onRingtoneClick();
	}

	public interface onRingtone2OnclickListener {
		public void onRingtoneClick();
	}

	public interface onRingtone3OnclickListener {
		public void onRingtoneClick();
	}

	private onNoOnclickListener onNoclickListener;
	private onRingtone1OnclickListener onRingtone1OnclickListener;
	private onRingtone2OnclickListener onRingtone2OnclickListener;
	private onRingtone3OnclickListener onRingtone3OnclickListener;
	/**
	 * Rows four and five reuse the row-three callback type, so one implementation of
	 * onRingtone3OnclickListener can serve any of rows three to five.
	 */
	private onRingtone3OnclickListener onRingtone4OnclickListener;
	private onRingtone3OnclickListener onRingtone5OnclickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_exercise_sure_ringtone_dialog_layout);
		// Taps outside the window do not dismiss this dialog.
		setCanceledOnTouchOutside(false);
		Window m_Window = this.getWindow();
		// Reads the current window attributes and writes them back with centered gravity, so only
		// the gravity changes.
		WindowManager.LayoutParams lp = m_Window.getAttributes();
		lp.gravity = Gravity.CENTER;
		m_Window.setAttributes(lp);
		// initView must run before initEvent, because initEvent dereferences the view fields that
		// initView fills. Swapping the two would throw a NullPointerException on the first
		// setOnClickListener call.
		initView();
		initData();
		initEvent();
		if (ringtone_max < 5) {
			ringtone4_divide.setVisibility(View.GONE);
			ringtone5_divide.setVisibility(View.GONE);
			ringtone4_layout.setVisibility(View.GONE);
			ringtone5_layout.setVisibility(View.GONE);
		}
	}

	private void fullScreenImmersive(View view) {
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		view.setSystemUiVisibility(uiOptions);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Bundle onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	private void initEvent() {
		// The no control only forwards to its callback. Nothing here calls dismiss(), so closing
		// the dialog is left to that callback.
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onNoclickListener != null) {
					onNoclickListener.onNoClick();
				}
			}
		});
		// Each row registers the same callback on its layout, its text and its image. A tap
		// anywhere in the row therefore reports that row, even when a child view takes the click
		// itself. While the callback is null, the tap does nothing.
		ringtone1_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone1OnclickListener != null) {
					onRingtone1OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone1_txt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone1OnclickListener != null) {
					onRingtone1OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone1_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone1OnclickListener != null) {
					onRingtone1OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone2_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone2OnclickListener != null) {
					onRingtone2OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone2_txt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone2OnclickListener != null) {
					onRingtone2OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone2_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone2OnclickListener != null) {
					onRingtone2OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone3_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone3OnclickListener != null) {
					onRingtone3OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone3_txt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone3OnclickListener != null) {
					onRingtone3OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone3_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone3OnclickListener != null) {
					onRingtone3OnclickListener.onRingtoneClick();
				}
			}
		});
		// Rows four and five are wired even when onCreate later hides them. Views that are gone
		// receive no taps, so these callbacks fire only when ringtone_max is 5 or more.
		ringtone4_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone4OnclickListener != null) {
					onRingtone4OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone4_txt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone4OnclickListener != null) {
					onRingtone4OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone4_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone4OnclickListener != null) {
					onRingtone4OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone5_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone5OnclickListener != null) {
					onRingtone5OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone5_txt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone5OnclickListener != null) {
					onRingtone5OnclickListener.onRingtoneClick();
				}
			}
		});
		ringtone5_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onRingtone5OnclickListener != null) {
					onRingtone5OnclickListener.onRingtoneClick();
				}
			}
		});
	}

	private void initData() {

	}

	/**
	 * Binds the fields to views of the layout set in onCreate, so it must run after setContentView
	 * or findViewById returns null. The image ids end in "button" while the fields end in "img".
	 */
	private void initView() {
		no = findViewById(R.id.no);
		ringtone1_layout = findViewById(R.id.ringtone1_layout);
		ringtone2_layout = findViewById(R.id.ringtone2_layout);
		ringtone3_layout = findViewById(R.id.ringtone3_layout);
		ringtone4_layout = findViewById(R.id.ringtone4_layout);
		ringtone5_layout = findViewById(R.id.ringtone5_layout);
		ringtone1_txt = findViewById(R.id.ringtone1_txt);
		ringtone2_txt = findViewById(R.id.ringtone2_txt);
		ringtone3_txt = findViewById(R.id.ringtone3_txt);
		ringtone4_txt = findViewById(R.id.ringtone4_txt);
		ringtone5_txt = findViewById(R.id.ringtone5_txt);
		ringtone1_img = findViewById(R.id.ringtone1_button);
		ringtone2_img = findViewById(R.id.ringtone2_button);
		ringtone3_img = findViewById(R.id.ringtone3_button);
		ringtone4_img = findViewById(R.id.ringtone4_button);
		ringtone5_img = findViewById(R.id.ringtone5_button);
		ringtone4_divide = findViewById(R.id.ringtone4_divide);
		ringtone5_divide = findViewById(R.id.ringtone5_divide);
	}

	public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
		this.onNoclickListener = onNoOnclickListener;
	}

	public void setRingtone1Listener(onRingtone1OnclickListener onRingtone1OnclickListener) {
		this.onRingtone1OnclickListener = onRingtone1OnclickListener;
	}

	public void setRingtone2Listener(onRingtone2OnclickListener onRingtone2OnclickListener) {
		this.onRingtone2OnclickListener = onRingtone2OnclickListener;
	}

	public void setRingtone3Listener(onRingtone3OnclickListener onRingtone3OnclickListener) {
		this.onRingtone3OnclickListener = onRingtone3OnclickListener;
	}

	public void setRingtone4Listener(onRingtone3OnclickListener onRingtone4OnclickListener) {
		this.onRingtone4OnclickListener = onRingtone4OnclickListener;
	}

	public void setRingtone5Listener(onRingtone3OnclickListener onRingtone5OnclickListener) {
		this.onRingtone5OnclickListener = onRingtone5OnclickListener;
	}

	/**
	 * The value is only stored; the new index takes effect the next time show() runs.
	 */
	public void setRingtoneIndex(int index) {
		this.ringtone_index = index;
	}

	/**
	 * super.show() runs first because the first show triggers onCreate, which fills the view
	 * fields; running the switch before it would dereference null images. All images are hidden
	 * first and the switch then makes only the chosen image visible, so one row appears selected.
	 * For example, index 2 shows ringtone3_img. Index 4 with ringtone_max below 5 sets
	 * the image inside a row that is gone, so nothing appears.
	 */
	public void show() {
		super.show();
		ringtone1_img.setVisibility(View.INVISIBLE);
		ringtone2_img.setVisibility(View.INVISIBLE);
		ringtone3_img.setVisibility(View.INVISIBLE);
		ringtone4_img.setVisibility(View.INVISIBLE);
		ringtone5_img.setVisibility(View.INVISIBLE);
		switch (ringtone_index) {
		case 0:
			ringtone1_img.setVisibility(View.VISIBLE);
			break;
		case 1:
			ringtone2_img.setVisibility(View.VISIBLE);
			break;
		case 2:
			ringtone3_img.setVisibility(View.VISIBLE);
			break;
		case 3:
			ringtone4_img.setVisibility(View.VISIBLE);
			break;
		case 4:
			ringtone5_img.setVisibility(View.VISIBLE);
		}
	}
}
