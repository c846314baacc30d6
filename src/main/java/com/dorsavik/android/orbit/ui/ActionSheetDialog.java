/*
 * A sheet of text items at the bottom of the screen with a cancel button below them. builder()
 * makes the dialog, the setters and addSheetItem return this for chaining, and show() shows it.
 * Tapping an item closes the sheet and reports the item's 1-based position in the order added;
 * cancel only closes it.
 */
package com.dorsavik.android.orbit.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class ActionSheetDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout itemsLayout;

	public enum SheetItemColor {
		Blue("#037BFF");

		private String name;

		private SheetItemColor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public interface OnSheetItemClickListener {
		public void onClick(int which);
	}

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.action_sheet_dialog_layout, null);
		itemsLayout = view.findViewById(R.id.sheet_items);
		view.findViewById(R.id.sheet_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog = new Dialog(context, R.style.BottomDialog);
		dialog.setContentView(view);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, final OnSheetItemClickListener listener) {
		final int which = itemsLayout.getChildCount() + 1;
		TextView item = new TextView(context);
		item.setText(strItem);
		item.setTextColor(Color.parseColor(color.getName()));
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		item.setGravity(Gravity.CENTER);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
		item.setPadding(0, padding, 0, padding);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(which);
				}
			}
		});
		itemsLayout.addView(item);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
