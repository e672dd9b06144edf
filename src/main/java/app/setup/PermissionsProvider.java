package app.setup;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class PermissionsProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final PermissionsProvider permissionNames = new PermissionsProvider(0, 0);
    public static final PermissionsProvider permissionRows = new PermissionsProvider(0, 1);
    public final int kind;

    public PermissionsProvider(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    // kind 0 yields the permission names as a String[], any other kind a list of PermissionRow
    @Override
    public final Object invoke() {
        // Any kind other than 0 yields rows. Both branches list the same permissions in the same
        // order, so a change to one must be mirrored in the other.
        switch (kind) {
            case 0:
                {
                    String[] names = {"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                            "android.permission.READ_CALL_LOG"};
                    // A fresh ArrayList is built on each call, so callers may modify the result
                    // without affecting later calls.
                    ArrayList list = new ArrayList<>(kotlin.collections.ArraysKt.asList(names));
                    // POST_NOTIFICATIONS is a runtime permission from API 33 on
                    if (Build.VERSION.SDK_INT >= 33) {
                        list.add("android.permission.POST_NOTIFICATIONS");
                    }
                    // The result is sized to the list: 3 names below API 33 and 4 from then on.
                    return (String[]) list.toArray(new String[0]);
                }
            default:
                {
                    PermissionRow[] rows = {new PermissionRow(StringRes.step_microphone_title, new String[]{"android.permission.RECORD_AUDIO"},
                            true),
                            new PermissionRow(StringRes.step_phone_title, new String[]{"android.permission.READ_PHONE_STATE"}, true),
                            new PermissionRow(StringRes.step_calllog_title, new String[]{"android.permission.READ_CALL_LOG"}, true)};
                    List list = new ArrayList<>(kotlin.collections.ArraysKt.asList(rows));
                    if (Build.VERSION.SDK_INT >= 33) {
                        // This is the only row with isRequired false.
                        list.add(new PermissionRow(StringRes.step_notifications_title,
                                new String[]{"android.permission.POST_NOTIFICATIONS"}, false));
                    }
                    return list;
                }
        }
    }
}
