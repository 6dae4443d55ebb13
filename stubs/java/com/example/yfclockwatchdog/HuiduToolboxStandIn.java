// Stand-in for the Huidu Toolbox vendor service (device firmware, not rebuilt); see the class comment.
package com.example.yfclockwatchdog;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Huidu Toolbox service (cn.huidu.toolbox.service.ReceiverService), which only the
 * 75-inch board's firmware has. Written from Huidu75Api's calls: transaction 2 (key, json) keeps
 * the json under the key and replies 0; transaction 3 (key) replies the kept string.
 */
public class HuiduToolboxStandIn extends Binder {
    static final String PACKAGE = "cn.huidu.toolbox";
    static final String SERVICE = "cn.huidu.toolbox.service.ReceiverService";
    private static final String DESCRIPTOR = "cn.huidu.toolbox.IToolBoxService";

    private final Map<String, String> configs = new HashMap<>();

    synchronized String config(String key) {
        return configs.get(key);
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code == 2) {
            data.enforceInterface(DESCRIPTOR);
            String key = data.readString();
            configs.put(key, data.readString());
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        }
        if (code == 3) {
            data.enforceInterface(DESCRIPTOR);
            String value = configs.get(data.readString());
            reply.writeNoException();
            reply.writeString(value);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
