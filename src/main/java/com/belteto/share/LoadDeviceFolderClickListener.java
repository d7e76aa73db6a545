/*
 * Captures the context of one folder-navigation click when it is created, and passes it unchanged
 * to MainActivity.handleLoadDeviceFolderClick when the view is clicked. Every field is final, so
 * each listener instance stays bound to one device, dialog, path and name.
 */
package com.belteto.share;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LoadDeviceFolderClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean goUp;
    public final MainActivity.Device device;
    public final Dialog dialog;
    public final LinearLayout list;
    public final TextView title;
    public final Button upButton;
    public final String path;
    public final String name;

    public LoadDeviceFolderClickListener(MainActivity mainActivity, boolean goUp, MainActivity.Device device, Dialog dialog, LinearLayout list, TextView title, Button upButton, String path, String name) {
        this.activity = mainActivity;
        this.goUp = goUp;
        this.device = device;
        this.dialog = dialog;
        this.list = list;
        this.title = title;
        this.upButton = upButton;
        this.path = path;
        this.name = name;
    }

    @Override
    public final void onClick(View view) {
        // The arguments follow the constructor's order, with goUp first. The clicked view is
        // appended last.
        this.activity.handleLoadDeviceFolderClick(this.goUp, this.device, this.dialog, this.list, this.title, this.upButton, this.path, this.name, view);
    }
}
