/*
 * Stand-in for the Alipay app's secure pay service (billing), which MobileSecurePayer binds:
 * it takes the order and answers unpaid (the user left the pay screen) unless a test's own call sets the answer.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.talvaren.util.MobileSecurePayer;

public class AlipayPayService extends Binder {

	public static final String UNPAID = "resultStatus={6001};memo={操作已经取消。};result={}";

	public String answer = UNPAID;
	public String order;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != FIRST_CALL_TRANSACTION) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(MobileSecurePayer.SERVICE_INTERFACE);
		order = data.readString();
		reply.writeNoException();
		reply.writeString(answer);
		return true;
	}
}
