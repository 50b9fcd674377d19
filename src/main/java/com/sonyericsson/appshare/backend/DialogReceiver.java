package com.sonyericsson.appshare.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sonyericsson.appshare.R;

/**
 * Receives broadcasts and shows a toast to the user with the result of the
 * sharing operation.
 */
public class DialogReceiver extends BroadcastReceiver {
    /** Update dialog action */
    public static final String ACTION_SHOW_RESULT = "com.sonyericsson.appshare.SHOW_RESULT";
    /** Extra field with the operation result */
    public static final String EXTRAS_RESULT = "RESULT";
    /**  Success status */
    public static final int EXTRAS_VALUE_SUCCESS = 0;
    /** Fail status */
    public static final int EXTRAS_VALUE_FAILURE = 1;
    /** Connection failed status */
    public static final int EXTRAS_VALUE_CONNECTION_PROBLEM = 2;

    /**
     * Shows the result of a share as a long toast. Only the three EXTRAS_VALUE codes show a
     * message; any other code shows nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (ACTION_SHOW_RESULT.equals(action)) {
            // A missing result extra is read as failure, so the user still sees a message.
            int result = intent.getIntExtra(EXTRAS_RESULT, EXTRAS_VALUE_FAILURE);
            if (result == EXTRAS_VALUE_SUCCESS) {
                Toast.makeText(context, context.getString(R.string.message_share_success),
                        Toast.LENGTH_LONG).show();
            } else if (EXTRAS_VALUE_FAILURE == result) {
                Toast.makeText(context, context.getString(R.string.message_share_failure),
                        Toast.LENGTH_LONG).show();
            } else if (EXTRAS_VALUE_CONNECTION_PROBLEM == result) {
                Toast.makeText(context, context.getString(R.string.message_connection_failure),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
