/*
 * Sends one order string to the Alipay app's bound service over a raw Binder transaction and
 * reports the reply through a Handler message. pay binds the service. The connection callback
 * starts a worker thread that makes the blocking call, then unbinds and posts the answer. The
 * caller's handler therefore receives the result asynchronously, on the handler's own thread.
 */
package com.talvaren.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;

/** Hands an order to the Alipay app's secure pay service and sends its answer to a handler. */
public class MobileSecurePayer {

	public static final String SERVICE_PACKAGE = "com.alipay.android.app";
	public static final String SERVICE_INTERFACE = "com.alipay.android.app.IAlixPay";

	/**
	 * Binds the pay service and, once it answers ("resultStatus={..};memo={..};result={..}"),
	 * sends handler a message with that what and the answer as obj.
	 */
	public boolean pay(final String orderInfo, final Handler handler, final int what, Activity activity) {
		// The application context is bound and unbound, so the binding does not depend on the
		// activity's lifetime.
		final Context context = activity.getApplicationContext();
		Intent service = new Intent(SERVICE_INTERFACE);
		service.setPackage(SERVICE_PACKAGE);
		// Returns bindService's result. When it is false, onServiceConnected never runs and the
		// handler is never messaged.
		return context.bindService(service, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, final IBinder binder) {
				// Captured here because inside the Thread subclass below, this is the thread, not
				// the connection.
				final ServiceConnection connection = this;
				// the service answers when the user leaves the Alipay screen: wait for it off the main thread
				new Thread() {
					public void run() {
						String answer = null;
						Parcel data = Parcel.obtain();
						Parcel reply = Parcel.obtain();
						try {
							// The request is the interface token, then the order string; the reply
							// is a possible remote exception, then the answer string.
							data.writeInterfaceToken(SERVICE_INTERFACE);
							data.writeString(orderInfo);
							binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
							// Rethrows an exception the service wrote into the reply, so it lands
							// in the catch and leaves answer null.
							reply.readException();
							answer = reply.readString();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							data.recycle();
							reply.recycle();
							// Unbinding happens before the message is sent, on success or failure
							// alike.
							context.unbindService(connection);
						}
						// Always sent once the service connected. obj is null when the call
						// failed, so receivers must handle a null answer.
						handler.sendMessage(handler.obtainMessage(what, answer));
					}
				}.start();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}
}
