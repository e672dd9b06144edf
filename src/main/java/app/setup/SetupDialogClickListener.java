package app.setup;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.qualenex.connect.SetupActivity;

public final class SetupDialogClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final KeyEvent.Callback target;

    public SetupDialogClickListener(KeyEvent.Callback target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    // target is the SetupActivity for selectors 0-2 and a CheckBox otherwise
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (selector) {
            case 0:
                SetupActivity.k((SetupActivity) target, dialog, which);
                return;
            case 1:
                SetupActivity.w((SetupActivity) target, dialog, which);
                return;
            case 2:
                SetupActivity.v((SetupActivity) target, dialog, which);
                return;
            // Any selector from 3 up, or a negative one, casts target to CheckBox. A mismatched
            // pairing throws ClassCastException only when the button is clicked, not at
            // construction.
            default:
                SetupActivity.t((CheckBox) target, dialog, which);
                return;
        }
    }
}
