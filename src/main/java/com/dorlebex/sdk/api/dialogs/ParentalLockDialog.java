package com.dorlebex.sdk.api.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorlebex.sdk.api.general.OrientationLockDialog;
import com.dorlebex.sdk.api.general.utils.DeviceUtils;

/**
 * Password dialog of the parental lock. The lock is active while a password is stored. Checking
 * only compares the entry with the password; otherwise the dialog sets a password when there is
 * none, and a right entry removes the lock.
 */
public class ParentalLockDialog extends OrientationLockDialog {
    private static final String PREFS = "dorlebex_parental_lock";
    private static final String PASSWORD = "password";

    public interface ParentalLockListener {
        void onDismiss();

        void onPasswordEntered(boolean result);
    }

    public static boolean isParentalLockActive(Context context) {
        // The lock state is the key's presence alone. Any stored value counts as a lock.
        return prefs(context).contains(PASSWORD);
    }

    /** The ratios give the dialog's width and height as parts of the screen's. */
    public static void showParentalDialog(Context context, boolean checkOnly, float widthRatio,
                                          float heightRatio, ParentalLockListener listener) {
        new ParentalLockDialog(context, checkOnly, widthRatio, heightRatio, listener).openDialog();
    }

    private ParentalLockDialog(final Context context, final boolean checkOnly, float widthRatio,
                               float heightRatio, final ParentalLockListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        final EditText input = new EditText(context);
        // Digits only, shown masked.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
        if (getWindow() != null) {
            // The cast truncates. A ratio of 0.5 against a screen dimension of 1080 gives 540
            // pixels.
            getWindow().setLayout((int) (DeviceUtils.getScreenDimension(context, true) * widthRatio),
                    (int) (DeviceUtils.getScreenDimension(context, false) * heightRatio));
        }
        // Back or a touch outside reports onDismiss instead of a result.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String entry = input.getText().toString();
                SharedPreferences prefs = prefs(context);
                boolean result;
                if (prefs.contains(PASSWORD)) {
                    // A wrong entry leaves the stored password in place in both modes.
                    result = entry.equals(prefs.getString(PASSWORD, null));
                    if (result && !checkOnly) {
                        // Outside checkOnly, a right entry removes the lock.
                        prefs.edit().remove(PASSWORD).apply();
                    }
                } else {
                    // With no password stored, a check passes any entry. Setting a password needs
                    // a non-empty entry, which becomes the password.
                    result = checkOnly || !entry.isEmpty();
                    if (!checkOnly && result) {
                        prefs.edit().putString(PASSWORD, entry).apply();
                    }
                }
                // Dismissed before the listener hears the result.
                dismissSafely();
                if (listener != null) {
                    listener.onPasswordEntered(result);
                }
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        // One preferences file shared by every dialog of the app. apply writes in the background,
        // but later reads see the change at once.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
