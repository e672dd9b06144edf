/*
 * Carries an activity's result code and its optional data Intent, and converts both to and from a
 * Parcel so the result can cross process boundaries.
 */
package androidx.activity.result;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new ResultParcelCreator(1);

    public final int resultCode;

    public final Intent data;

    public ActivityResult(Intent intent, int resultCode) {
        this.resultCode = resultCode;
        this.data = intent;
    }

    public ActivityResult(Parcel parcel) {
        this.resultCode = parcel.readInt();
        // The first int is the result code and the second is the presence flag written by
        // writeToParcel; 0 means no Intent follows, so the reads must stay in this order.
        this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.resultCode);
        // A 1 or 0 flag precedes the Intent so that a null data Intent survives the round trip;
        // the Parcel constructor reads this same layout.
        parcel.writeInt(this.data == null ? 0 : 1);
        if (this.data != null) {
            this.data.writeToParcel(parcel, flags);
        }
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
        // A code of -1 prints as RESULT_OK, 0 as RESULT_CANCELED, and anything else as its number,
        // so 5 prints "5".
        sb.append(resultCode != -1 ? resultCode != 0 ? String.valueOf(resultCode) : "RESULT_CANCELED" : "RESULT_OK");
        sb.append(", data=");
        sb.append(this.data);
        sb.append('}');
        return sb.toString();
    }
}
