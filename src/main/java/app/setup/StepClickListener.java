package app.setup;

import android.view.View;

import com.qualenex.connect.SetupActivity;

/**
 * One class serves every setup button. The selector fixed at construction picks which static
 * SetupActivity handler runs, so each view gets its own instance.
 */
public final class StepClickListener implements View.OnClickListener {
    public final int selector;
    public final SetupActivity activity;

    public StepClickListener(SetupActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    // Forwards the click to the SetupActivity handler picked by selector
    @Override
    public final void onClick(View view) {
        switch (selector) {
            case 0:
                SetupActivity.x(activity, view);
                return;
            case 1:
                SetupActivity.y(activity, view);
                return;
            case 2:
                SetupActivity.i(activity, view);
                return;
            case 3:
                SetupActivity.A(activity, view);
                return;
            case 4:
                SetupActivity.f(activity, view);
                return;
            case 5:
                SetupActivity.C(activity, view);
                return;
            case 6:
                SetupActivity.n(activity, view);
                return;
            case 7:
                SetupActivity.p(activity, view);
                return;
            case 8:
                SetupActivity.o(activity, view);
                return;
            case 9:
                SetupActivity.r(activity, view);
                return;
            case 10:
                SetupActivity.z(activity, view);
                return;
            case 11:
                SetupActivity.j(activity, view);
                return;
            case 12:
                SetupActivity.u(activity, view);
                return;
            case 13:
                SetupActivity.l(activity, view);
                return;
            case 14:
                SetupActivity.h(activity, view);
                return;
            // Any selector outside 0-14, negative ones included, lands on q. Existing numbers must
            // keep their meaning because callers pass them as plain ints.
            default:
                SetupActivity.q(activity, view);
                return;
        }
    }
}
