package app.setup;

import android.content.DialogInterface;

import com.qualenex.connect.SetupActivity;

/**
 * Holds no state; every click goes to static SetupActivity.m.
 */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SetupActivity.m(dialog, which);
    }
}
