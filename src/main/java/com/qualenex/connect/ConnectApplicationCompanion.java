/*
 * ConnectApplication's companion: hands out the application instance that onCreate stored.
 */
package com.qualenex.connect;

public final class ConnectApplicationCompanion {

    public final ConnectApplication getInstance() {
        return ConnectApplication.getInstance();
    }
}
