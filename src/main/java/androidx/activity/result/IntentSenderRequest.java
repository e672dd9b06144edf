/*
 * Parcelable request that holds an IntentSender, an optional fill-in Intent and two flag ints. They
 * are written to a Parcel in a fixed order.
 */
package androidx.activity.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentSenderRequest implements Parcelable {
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR = new ResultParcelCreator(2);

    public final IntentSender intentSender;

    public final Intent fillInIntent;

    public final int flagsMask;

    public final int flagsValues;

    public IntentSenderRequest(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(intentSender, "intentSender");
        this.intentSender = intentSender;
        // The Intent may be null; writeParcelable records a null and writes nothing further for
        // it.
        this.fillInIntent = fillInIntent;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dest, "dest");
        // The fields are written as IntentSender, fill-in Intent, flags mask and flags values, so
        // the reader behind CREATOR must read them in that same order.
        dest.writeParcelable(this.intentSender, flags);
        dest.writeParcelable(this.fillInIntent, flags);
        dest.writeInt(this.flagsMask);
        dest.writeInt(this.flagsValues);
    }
}
