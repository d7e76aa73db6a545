/*
 * Holds the browser dialog's views and the target device. On click, it passes them to
 * MainActivity.handleShowDeviceBrowserClick along with the clicked view. The fields are final, so
 * one listener serves one device and one dialog.
 */
package com.belteto.share;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ShowDeviceBrowserClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button upButton;
    public final MainActivity.Device device;
    public final Dialog dialog;
    public final LinearLayout list;
    public final TextView title;

    public ShowDeviceBrowserClickListener(MainActivity mainActivity, Button upButton, MainActivity.Device device, Dialog dialog, LinearLayout list, TextView title) {
        this.activity = mainActivity;
        this.upButton = upButton;
        this.device = device;
        this.dialog = dialog;
        this.list = list;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        // The arguments follow the constructor's order, and the clicked view is appended last.
        this.activity.handleShowDeviceBrowserClick(this.upButton, this.device, this.dialog, this.list, this.title, view);
    }
}
