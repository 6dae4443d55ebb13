// Stand-in for the XbhMiddleware vendor service (device firmware, not rebuilt); see the class comment.
package com.example.yfclockwatchdog;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Locale;

/**
 * Stand-in for the XbhMiddleware service that signage boards register with ServiceManager.
 * Written from SignageXbhBackend's calls. Platform: 11 replies the RTC binder, 15 the system
 * binder. RTC: 16 and 18 keep the OFF and ON date and reply 1, 17 and 19 reply the kept date as
 * text, 14 and 15 clear and reply 1. System: 9 records a power-off and replies 1.
 */
public class XbhMiddlewareStandIn extends Binder {
    private static final String PLATFORM = "xbh.platform.aidl.IPlatformAidl";
    private static final String RTC = "xbh.platform.aidl.IRtcTimerAidl";
    private static final String SYSTEM = "xbh.platform.aidl.ISystemAidl";

    String off;
    String on;
    int powerOffs;

    private final Binder rtc = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            synchronized (XbhMiddlewareStandIn.this) {
                data.enforceInterface(RTC);
                reply.writeNoException();
                if (code == 16 || code == 18) {
                    String date = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d flag=%d",
                            data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                            data.readInt(), data.readInt());
                    if (code == 16) off = date; else on = date;
                    reply.writeInt(1);
                } else if (code == 17 || code == 19) {
                    reply.writeString(code == 17 ? off : on);
                } else if (code == 14 || code == 15) {
                    off = null;
                    on = null;
                    reply.writeInt(1);
                } else {
                    return false;
                }
                return true;
            }
        }
    };

    private final Binder system = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != 9) return false;
            data.enforceInterface(SYSTEM);
            synchronized (XbhMiddlewareStandIn.this) {
                powerOffs++;
            }
            reply.writeNoException();
            reply.writeInt(1);
            return true;
        }
    };

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != 11 && code != 15) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(PLATFORM);
        reply.writeNoException();
        reply.writeStrongBinder(code == 11 ? rtc : system);
        return true;
    }
}
