/*
 * The parcel creator of the two androidx.activity.result parcelables: kind 1 reads an ActivityResult,
 * kind 2 an IntentSenderRequest, each in the order that its writeToParcel writes.
 */
package O;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

public final class l_2 implements Parcelable.Creator {

    public final int a;

    public l_2(int kind) {
        this.a = kind;
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        if (this.a == 1) {
            return new ActivityResult(parcel);
        }
        IntentSender intentSender = (IntentSender) parcel.readParcelable(IntentSender.class.getClassLoader());
        Intent intent = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
        return new IntentSenderRequest(intentSender, intent, parcel.readInt(), parcel.readInt());
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return this.a == 1 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
