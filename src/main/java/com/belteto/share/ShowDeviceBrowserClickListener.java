package com.belteto.share;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Binds one device and its dialog widgets to a click. The activity does the work, and the final
 * fields keep the values given at construction.
 */
public final class ShowDeviceBrowserClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button button;
    public final MainActivity.Device device;
    public final Dialog dialog;
    public final LinearLayout linearLayout;
    public final TextView textView;

    public ShowDeviceBrowserClickListener(MainActivity mainActivity, Button button, MainActivity.Device device, Dialog dialog, LinearLayout linearLayout, TextView textView) {
        this.activity = mainActivity;
        this.button = button;
        this.device = device;
        this.dialog = dialog;
        this.linearLayout = linearLayout;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        this.activity.handleShowDeviceBrowserClick(this.button, this.device, this.dialog, this.linearLayout, this.textView, view);
    }
}
