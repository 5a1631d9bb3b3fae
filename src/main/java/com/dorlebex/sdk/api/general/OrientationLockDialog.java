/*
 * Ties a Dialog to a host Activity. Construction resolves the activity and installs a dismiss
 * listener. openDialog shows the window non-focusable, copies the activity's system UI flags, and
 * then hands focus back. When locking is on, it saves the requested orientation and requests
 * LOCKED. Setting content inserts a watcher view that relays configuration, visibility and focus
 * events to protected hooks, which are empty here. Orientation is restored from both dismiss and
 * window detach, so with locking on it can be restored twice with the same saved value.
 */
package com.dorlebex.sdk.api.general;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cleversolutions.adapters.dorlebex.SdkLog;

/**
 * Dialog that can lock the host activity's orientation while open and restore it on dismiss or
 * detach; it must be opened with openDialog, since show() only logs an error.
 */
public class OrientationLockDialog extends Dialog {

    /**
     * Built only so that show() can throw it, catch it at once and log its message.
     */
    private class ShowNotSupportedException extends Exception {
        @Override
        public String getMessage() {
            return "Don't use the show() method\nUse openDialog() instead!";
        }
    }

    /**
     * Child view placed in the dialog's content root; its View callbacks are relayed to the
     * dialog's overridable hooks.
     */
    public class DialogWatcherView extends View {
        public DialogWatcherView(Context context) {
            super(context);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Any orientation other than landscape, including undefined, is reported as portrait.
            onOrientationChange(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            onViewVisibilityChanged(visibility);
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            onFocusChange(hasWindowFocus);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // VISIBLE maps to true, while GONE and INVISIBLE both map to false.
            if (visibility == VISIBLE) {
                onVisibleChanged(true);
            } else if (visibility == GONE || visibility == INVISIBLE) {
                onVisibleChanged(false);
            }

        }
    }

    private final String logTag = OrientationLockDialog.class.getSimpleName();
    protected Activity activity;
    private long lastShowTime;
    private boolean orientationLocked;
    /**
     * -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so restoring before any save requests
     * an unspecified orientation.
     */
    protected int savedOrientation = -1;

    public OrientationLockDialog(Context context, int theme) {
        super(context, theme);
        // Orientation locking is off with this constructor.
        initActivity(context, false);
    }

    public OrientationLockDialog(Context context, int theme, boolean orientationLocked) {
        super(context, theme);
        initActivity(context, orientationLocked);
    }

    /**
     * Only an Activity or a ContextWrapper whose base is an Activity yields a host; a failed cast
     * is swallowed and leaves activity null, which makes openDialog and dismissSafely do nothing.
     */
    private void initActivity(Context context, boolean orientationLocked) {
        if (context != null) {
            try {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else if (context instanceof ContextWrapper) {
                    Context baseContext = ((ContextWrapper) context).getBaseContext();
                    activity = (Activity) baseContext;
                }
            } catch (Exception e) {
            }
        }
        // The listener reads this field and the activity state at dismiss time, not at
        // construction.
        this.orientationLocked = orientationLocked;
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Restores only when a host was found, the host is not finishing, and locking is
                // on.
                if (activity != null && !activity.isFinishing() && OrientationLockDialog.this.orientationLocked) {
                    OrientationLockDialog.this.restoreOrientation();
                }
            }
        });
    }

    /**
     * Only ViewGroup content gets the watcher; with a plain View as content, none of the hooks are
     * ever called.
     */
    private void addWatcherView(View contentView) {
        if ((contentView instanceof ViewGroup)) {
            DialogWatcherView watcherView = new DialogWatcherView(getContext());
            ((ViewGroup) contentView).addView(watcherView);
        }
    }

    /**
     * With no host, or a finishing one, dismiss is not called at all.
     */
    public void dismissSafely() {
        if (activity != null && !activity.isFinishing()) {
            dismiss();
        }
    }

    /**
     * This and the other empty hooks are called only from the watcher view; subclasses override
     * them to react.
     */
    protected void onViewVisibilityChanged(int visibility) {
        // Left empty
    }

    protected void onFocusChange(boolean focused) {
        // Left empty
    }

    public void openDialog() {
        // Skipped when there is no host, when the host is finishing, or when the dialog is already
        // showing, so repeated calls never show it twice.
        if (activity != null && !activity.isFinishing() && !isShowing()) {
            if (getWindow() != null) {
                // Not focusable while showing, so the activity's system UI visibility is kept
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Copies the activity's current system UI flags onto the dialog's decor view
                // before it appears.
                getWindow().getDecorView()
                        .setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
            lastShowTime = System.currentTimeMillis();
            super.show();
            if (getWindow() != null) {
                // Focusability is restored only after show(); the window manager is then asked to
                // re-apply the changed attributes to the decor view.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                    .updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
            if (orientationLocked) {
                // Saving must come before the lock request; reversed, savedOrientation would hold
                // LOCKED and restoring would leave the screen locked.
                saveOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
    }

    protected void onOrientationChange(boolean portrait) {
        //Left empty
    }

    public void restoreOrientation() {
        // Expects a non-null activity, since it is dereferenced directly.
        activity.setRequestedOrientation(savedOrientation);
    }

    protected void onVisibleChanged(boolean visible) {
        // Left empty
    }

    /**
     * With no host, or a finishing one, the earlier saved value (initially -1) is kept.
     */
    public void saveOrientation() {
        if (activity != null && !activity.isFinishing()) {
            savedOrientation = activity.getRequestedOrientation();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the lock even when the window goes away without a dismiss.
        if (orientationLocked) {
            restoreOrientation();
        }
    }

    @Override
    public void setContentView(View view) {
        // The watcher goes into the view passed in, after the parent has installed it as content.
        super.setContentView(view);
        addWatcherView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        addWatcherView(view);
    }

    /**
     * Always refuses and logs; callers must use openDialog, which calls the parent show()
     * directly.
     */
    @Override
    public void show() {
        try {
            // The exception never leaves this method, so the caller gets no error and the dialog
            // stays hidden.
            throw new ShowNotSupportedException();
        } catch (Exception e) {
            SdkLog.error(logTag, "Error when trying to open dialog: " + e.getMessage());
        }
    }
}
