package com.dorlebex.sdk.api.general;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cleversolutions.adapters.dorlebex.DorlebexLogger;
import com.dorlebex.events.EventManager;
import com.dorlebex.sdk.api.dialogs.ParentalLockDialog;
import com.dorlebex.sdk.api.structure.ContentItem;

/**
 * Opens what a widget's item links to, behind the parental lock.
 */
public class ClickHandler {

    public interface OnClickHandledListener {
        void onClickHandled();
    }

    public interface ParentalCheckListener {
        void onNoPasswordRequired();

        void onPasswordResult(boolean result);
    }

    /**
     * Logs the click, opens the item's url (a store link or a page) once the lock lets it through
     * and then tells the listener the click is over, whatever the outcome.
     */
    public static void handleItemClick(final Context context, final ContentItem item, String widgetType,
                                       String styleId, int index, boolean simulated,
                                       final OnClickHandledListener listener) {
        // Logged before the lock check, so clicks the lock then blocks are recorded too.
        EventManager.getInstance(context).logEvent(context, widgetType, styleId, EventManager.EVENT_TYPE_CUSTOM,
                null, "Sponsored Content", simulated ? "Simulated Click" : "Click", index + ": " + item.getData());
        checkParentalLock(context, new ParentalCheckListener() {
            @Override
            public void onNoPasswordRequired() {
                // No lock counts as a passed check.
                onPasswordResult(true);
            }

            @Override
            public void onPasswordResult(boolean result) {
                if (result) {
                    open(context, item);
                }
                // Told whether the url opened, failed or was blocked by the lock.
                if (listener != null) {
                    listener.onClickHandled();
                }
            }
        });
    }

    private static void open(Context context, ContentItem item) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getData()));
            // NEW_TASK is always added, since the context need not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // A url no app can open is only logged. The listener is still told.
            DorlebexLogger.logError("ClickHandler", "Cannot open " + item.getData() + ": " + e);
        }
    }

    /** Without an active lock the listener hears onNoPasswordRequired at once. */
    public static void checkParentalLock(Context context, final ParentalCheckListener listener) {
        if (!ParentalLockDialog.isParentalLockActive(context)) {
            listener.onNoPasswordRequired();
            return;
        }
        // checkOnly is true, so a right entry opens the item but keeps the lock. The dialog is
        // half the screen's size each way.
        ParentalLockDialog.showParentalDialog(context, true, 0.5f, 0.5f,
                new ParentalLockDialog.ParentalLockListener() {
                    @Override
                    public void onDismiss() {
                        // Cancelling the dialog counts as a failed check.
                        listener.onPasswordResult(false);
                    }

                    @Override
                    public void onPasswordEntered(boolean result) {
                        listener.onPasswordResult(result);
                    }
                });
    }
}
