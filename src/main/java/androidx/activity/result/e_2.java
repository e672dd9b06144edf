/*
 * Launches through a registry under a fixed key and contract. a(input) looks up the request code
 * stored for the key, records the key in registry.d, and passes the code, contract and input to
 * registry.b.
 */
package androidx.activity.result;

import android.os.Parcelable;

import java.util.HashMap;

public final class e_2 extends c_2 {

    public final String a;

    public final b.a_2 b;

    public final h_2 c;

    public e_2(h_2 registry, String key, b.a_2 contract) {
        this.c = registry;
        this.a = key;
        this.b = contract;
    }

    public final void a(Object obj) {
        h_2 registry = this.c;
        HashMap hashMap = registry.b;
        String str = this.a;
        Integer num = (Integer) hashMap.get(str);
        b.a_2 contract = this.b;
        if (num != null) {
            // The key is added before dispatch and removed if dispatch throws, so a failed launch
            // leaves no entry in registry.d.
            registry.d.add(str);
            try {
                // The input is cast to Parcelable, so a non-Parcelable input throws a
                // ClassCastException, and the catch below undoes the key as well.
                registry.b(num.intValue(), contract, (Parcelable) obj);
                return;
            } catch (Exception e) {
                registry.d.remove(str);
                throw e;
            }
        }
        throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + obj + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
    }
}
