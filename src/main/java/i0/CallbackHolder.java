/*
 * ConnectApplication's companion: hands out the application instance that onCreate stored.
 */
package i0;

import com.qualenex.connect.ConnectApplication;

public final class CallbackHolder {

    public final ConnectApplication getInstance() {
        return ConnectApplication.access$getInstance$cp();
    }
}
