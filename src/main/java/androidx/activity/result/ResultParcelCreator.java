/*
 * The parcel creator of the two androidx.activity.result parcelables: kind 1 reads an ActivityResult,
 * kind 2 an IntentSenderRequest, each in the order that its writeToParcel writes.
 */
package androidx.activity.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResultParcelCreator implements Parcelable.Creator {

    public final int kind;

    public ResultParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        if (this.kind == 1) {
            return new ActivityResult(parcel);
        }
        IntentSender intentSender = (IntentSender) parcel.readParcelable(IntentSender.class.getClassLoader());
        Intent intent = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
        return new IntentSenderRequest(intentSender, intent, parcel.readInt(), parcel.readInt());
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return this.kind == 1 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
