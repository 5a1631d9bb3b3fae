package com.dorlebex.sdk.api.dialogs;

import android.content.Context;
import android.widget.TextView;

import com.dorlebex.sdk.api.DorlebexSDK;
import com.dorlebex.sdk.api.general.OrientationLockDialog;

/**
 * Tells who serves the ads; size holds the dialog's width and height in pixels.
 */
public class AboutDialog extends OrientationLockDialog {
    /**
     * Must hold at least a width and a height.
     */
    private final int[] size;

    public AboutDialog(Context context, int[] size) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.size = size;
        TextView text = new TextView(context);
        text.setText("Ads by Dorlebex, SDK " + DorlebexSDK.getSDKVersion());
        setContentView(text);
    }

    public void showDialog() {
        if (getWindow() != null) {
            // Set before opening, so the window opens at this size.
            getWindow().setLayout(size[0], size[1]);
        }
        openDialog();
    }
}
