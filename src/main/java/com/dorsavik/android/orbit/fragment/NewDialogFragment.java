/*
 * Shows a title-less dialog pinned to the bottom of the screen at full width, with its window and
 * three inner views sized as fractions of the display height, and a cancel button that dismisses
 * it. onCreate registers the fragment with the default EventBus and caches the host activity.
 * onCreateDialog builds and sizes the dialog from one screen-height figure and wires the button to
 * onClick. onDestroy unregisters from the bus, pairing with the registration in onCreate.
 */
package com.dorsavik.android.orbit.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.NetMainActivity;
import com.dorsavik.android.orbit.utility.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewDialogFragment extends DialogFragment implements View.OnClickListener {
    private Dialog dialog;
    public NetMainActivity mActivity;

    /**
     * Reads the default display's full height in pixels through DisplayMetrics; every size set in
     * onCreateDialog is a whole multiple of one thirty-second of this value.
     */
    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button is given this listener, so any other id falls to the no-op
        // default.
        switch (v.getId()) {
            case R.id.frameLayout_newcancel_title:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; without that call the default bus would keep
        // this fragment registered after it is destroyed.
        EventBus.getDefault().register(this);
        Bundle arg = getArguments();
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // NetMainActivity.
        mActivity = (NetMainActivity) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field so onClick can dismiss the same dialog instance later.
        dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_new);
        dialog.setCanceledOnTouchOutside(true);

        // Division runs before multiplication, so the height is truncated to whole thirty-seconds:
        // 2400 px gives 2400/32 = 75, times 22 = 1650 px, while 2340 px gives 73*22 = 1606 rather
        // than 1608.75.
        int dialogHeight = getScreenHeight(getActivity()) / 32 * 22;
        ViewGroup.MarginLayoutParams lp;

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = dialogHeight;
        window.setAttributes(wlp);

        // The root view gets the same height as the window so the content fills the whole bottom
        // sheet.
        FrameLayout frameLayout = dialog.findViewById(R.id.newframeLayoutParent);
        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        layoutParams.height = dialogHeight;
        frameLayout.setLayoutParams(layoutParams);

        LinearLayout linearLayout = dialog.findViewById(R.id.newdialogLinearLayout);
        layoutParams = linearLayout.getLayoutParams();
        // Three thirty-seconds shorter than the window: on a 2400 px screen this is 75*19 = 1425
        // px against 1650 px.
        layoutParams.height = getScreenHeight(getActivity()) / 32 * 19;
        linearLayout.setLayoutParams(layoutParams);

        ImageView iv = dialog.findViewById(R.id.productTypeImage);
        lp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
        // Width and height get the same value, so the image is square: 75*6 = 450 px on a 2400 px
        // screen.
        lp.width = lp.height = getScreenHeight(getActivity()) / 32 * 6;
        iv.setLayoutParams(lp);

        Button bt = dialog.findViewById(R.id.frameLayout_newcancel_title);
        bt.setOnClickListener(this);



        return dialog;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
