/*
 * Parcelable request that holds an IntentSender, an optional Intent and two ints, c and d. They
 * are written to a Parcel in a fixed order.
 */
package androidx.activity.result;

import O.l_2;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentSenderRequest implements Parcelable {
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR = new l_2(2);

    public final IntentSender a;

    public final Intent b;

    public final int c;

    public final int d;

    public IntentSenderRequest(IntentSender intentSender, Intent intent, int c, int d) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(intentSender, "intentSender");
        this.a = intentSender;
        // The Intent may be null; writeParcelable records a null and writes nothing further for
        // it.
        this.b = intent;
        this.c = c;
        this.d = d;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dest, "dest");
        // The fields are written as IntentSender, Intent, c, d, so the reader behind CREATOR must
        // read them in that same order.
        dest.writeParcelable(this.a, flags);
        dest.writeParcelable(this.b, flags);
        dest.writeInt(this.c);
        dest.writeInt(this.d);
    }
}
