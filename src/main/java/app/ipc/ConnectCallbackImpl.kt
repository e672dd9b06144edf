/*
 * The callback binder that the main app calls: ConnectCallbackStub's codes run against this connector.
 */
package app.ipc

import app.ipc2.ConnectCallbackStub
import app.ipc2.ServiceBinder

class ConnectCallbackImpl(val connector: ServiceBinder) : ConnectCallbackStub()
