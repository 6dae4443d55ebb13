// Stand-in for the esell boardcard vendor service (device firmware, not rebuilt); see the class comment.
package com.example.yfclockwatchdog;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the esell boardcard service (com.esell.controller.EsellService), which only the
 * 75-inch board's firmware has. Written from Huidu75Api's calls: transaction 5 (flag, OFF ms, ON
 * ms, callback) keeps the pair, 6 (callback) clears it, 4 (callback) records a shutdown. Each
 * calls the callback's transaction 1 with a flag of 1 and a message.
 */
public class EsellBoardcardStandIn extends Binder {
    static final String PACKAGE = "com.esell.boardcard.imp";
    static final String SERVICE = "com.esell.controller.EsellService";
    private static final String DESCRIPTOR = "com.esell.controller.IInternalController";
    private static final String CALLBACK_DESCRIPTOR = "com.esell.controller.InternalCallback";

    long offMs;
    long onMs;
    int shutdowns;

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        String message;
        if (code == 5) {
            data.enforceInterface(DESCRIPTOR);
            data.readInt();
            offMs = data.readLong();
            onMs = data.readLong();
            message = "set success";
        } else if (code == 6) {
            data.enforceInterface(DESCRIPTOR);
            offMs = 0L;
            onMs = 0L;
            message = "cancel success";
        } else if (code == 4) {
            data.enforceInterface(DESCRIPTOR);
            shutdowns++;
            message = "shutdown success";
        } else {
            return super.onTransact(code, data, reply, flags);
        }
        answer(data.readStrongBinder(), message);
        reply.writeNoException();
        return true;
    }

    private static void answer(IBinder callback, String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
            data.writeInt(1);
            data.writeString(message);
            callback.transact(1, data, reply, 0);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
