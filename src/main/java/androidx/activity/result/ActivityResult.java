/*
 * Carries an activity's result code and its optional data Intent, and converts both to and from a
 * Parcel so the result can cross process boundaries.
 */
package androidx.activity.result;

import O.l_2;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new l_2(1);

    public final int a;

    public final Intent b;

    public ActivityResult(Intent intent, int resultCode) {
        this.a = resultCode;
        this.b = intent;
    }

    public ActivityResult(Parcel parcel) {
        this.a = parcel.readInt();
        // The first int is the result code and the second is the presence flag written by
        // writeToParcel; 0 means no Intent follows, so the reads must stay in this order.
        this.b = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.a);
        Intent intent = this.b;
        // A 1 or 0 flag precedes the Intent so that a null data Intent survives the round trip;
        // the Parcel constructor reads this same layout.
        parcel.writeInt(intent == null ? 0 : 1);
        if (intent != null) {
            intent.writeToParcel(parcel, flags);
        }
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
        int resultCode = this.a;
        // A code of -1 prints as RESULT_OK, 0 as RESULT_CANCELED, and anything else as its number,
        // so 5 prints "5".
        sb.append(resultCode != -1 ? resultCode != 0 ? String.valueOf(resultCode) : "RESULT_CANCELED" : "RESULT_OK");
        sb.append(", data=");
        sb.append(this.b);
        sb.append('}');
        return sb.toString();
    }
}
