/*
 * Drives two vendor power-schedule services on the device: a Toolbox service that stores an ON/OFF
 * config as JSON, and a boardcard controller that takes a single ON/OFF time pair and can power
 * the device off. Each call binds the service through withService, runs hand-built Parcel
 * transactions on the calling thread, and unbinds before returning. Toolbox writes count as done
 * only when a readback of the same config key matches the request under matchesPowerConfig.
 * Boardcard calls count as done only when the remote answers through a ResultCallback binder that
 * writes its outcome into arrays the caller checks afterwards.
 */
package com.example.yfclockwatchdog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Goi binder/broadcast toi Huidu Toolbox va esell boardcard de dat, doc lai va huy lich ON/OFF.
 */
final class Huidu75Api {
    /**
     * The Toolbox calls below send TOOLBOX_DESCRIPTOR as the interface token, and POWER_CONFIG is
     * the key used both to write the schedule and to read it back.
     */
    private static final String TOOLBOX_PKG = "cn.huidu.toolbox";
    private static final String TOOLBOX_SERVICE = "cn.huidu.toolbox.service.ReceiverService";
    private static final String TOOLBOX_DESCRIPTOR = "cn.huidu.toolbox.IToolBoxService";
    private static final String POWER_CONFIG = "PowerOnOff";
    private static final String TIMER_SWITCH_MODE = "com.android.toolbox.TIMER_SWITCH_MODE";

    /**
     * The boardcard calls send BOARDCARD_DESCRIPTOR as the interface token, and
     * CALLBACK_DESCRIPTOR is the token ResultCallback requires on incoming result calls.
     */
    private static final String BOARDCARD_PKG = "com.esell.boardcard.imp";
    private static final String BOARDCARD_SERVICE = "com.esell.controller.EsellService";
    private static final String BOARDCARD_DESCRIPTOR = "com.esell.controller.IInternalController";
    private static final String CALLBACK_DESCRIPTOR = "com.esell.controller.InternalCallback";

    private Huidu75Api() { }

    /**
     * Runs on the thread that called withService while the connection is held; the service is
     * unbound as soon as run returns, so the binder must not be kept for later use.
     */
    private interface BinderAction {
        void run(IBinder binder);
    }

    static boolean hasToolbox(Context context) { return installed(context, TOOLBOX_PKG); }
    static boolean hasBoardcard(Context context) { return installed(context, BOARDCARD_PKG); }

    /**
     * Returns true only when the Toolbox set call returned 0 and the stored config read back on
     * the same connection matches json.
     */
    static boolean setPowerSchedule(Context context, String json) {
        return toolboxConfig(context, json);
    }

    static boolean clearPowerSchedule(Context context) {
        // Mode 0 is checked by mode alone in matchesPowerConfig, so any stored config whose mode
        // is 0 confirms the clear.
        return toolboxConfig(context, "{\"mode\":0}");
    }

    private static boolean toolboxConfig(Context context, String json) {
        if (!hasToolbox(context)) return false;
        // MIN_VALUE stays in place if the bind fails or the set call throws, so the non-zero check
        // below rejects those cases as well as a real non-zero status.
        final int[] result = { Integer.MIN_VALUE };
        final String[] updatedConfig = { null };
        boolean bound = withService(context, TOOLBOX_PKG, TOOLBOX_SERVICE, binder -> {
            try {
                result[0] = toolboxSetConfig(binder, POWER_CONFIG, json);
                if (result[0] == 0) {
                    // Doc lai cau hinh trong cung ket noi de xac nhan lich da duoc luu.
                    updatedConfig[0] = toolboxGetConfig(binder, POWER_CONFIG);
                }
            } catch (RemoteException e) {
                LogStore.add(context, "Huidu75 Toolbox AIDL loi: " + e.getMessage());
            }
        });
        // A null readback means the bind failed, the read threw, or the service returned no
        // string, and any of these counts as not applied.
        if (!bound || result[0] != 0) return false;
        return updatedConfig[0] != null && matchesPowerConfig(json, updatedConfig[0]);
    }

    /** Gui broadcast TIMER_SWITCH_MODE toi Toolbox roi doc lai cau hinh de xac nhan. */
    static boolean sendPowerScheduleBroadcast(Context context, String json) {
        if (!hasToolbox(context)) return false;
        try {
            Intent intent = new Intent(TIMER_SWITCH_MODE);
            intent.setPackage(TOOLBOX_PKG);
            intent.putExtra("bootTimeJson", json);
            context.sendBroadcast(intent);
            // The broadcast is delivered asynchronously, so the readback waits 200 ms first; a
            // receiver slower than that makes this return false even if the schedule is saved
            // later.
            SystemClock.sleep(200);
            String actual = readToolboxConfig(context);
            boolean ok = actual != null && matchesPowerConfig(json, actual);
            LogStore.add(context, "Huidu75 Toolbox broadcast readback=" + ok);
            return ok;
        } catch (RuntimeException e) {
            LogStore.add(context, "Huidu75 MachineReceiver broadcast loi: " + e.getMessage());
            return false;
        }
    }

    private static String readToolboxConfig(Context context) {
        if (!hasToolbox(context)) return null;
        final String[] result = { null };
        boolean bound = withService(context, TOOLBOX_PKG, TOOLBOX_SERVICE, binder -> {
            try { result[0] = toolboxGetConfig(binder, POWER_CONFIG); }
            catch (RemoteException e) { LogStore.add(context, "Huidu75 Toolbox readback loi: " + e.getMessage()); }
        });
        return bound ? result[0] : null;
    }

    /**
     * Compares only the fields that matter for each mode. Mode 0 needs equal modes only. Mode 1
     * compares dailySchedule pairs in order. Mode 2 needs all seven day objects in both configs,
     * with equal dailyMode and equal onOffTimes. Any other mode, and any parse error, gives false.
     * Example: expected {"mode":1,"dailySchedule":[{"on":"07:00","off":"22:00"}]} matches a saved
     * config with the same single pair even if it holds extra keys, but fails if the pair reads
     * "07:01".
     */
    private static boolean matchesPowerConfig(String expectedJson, String actualJson) {
        try {
            JSONObject expected = new JSONObject(expectedJson);
            JSONObject actual = new JSONObject(actualJson);
            // If neither config has a mode, both give -1, they count as equal here, and the method
            // then ends in false.
            int mode = expected.optInt("mode", -1);
            if (mode != actual.optInt("mode", -1)) return false;
            if (mode == 0) return true;
            if (mode == 1) {
                return sameTimes(expected.optJSONArray("dailySchedule"), actual.optJSONArray("dailySchedule"));
            }
            if (mode == 2) {
                JSONObject wanted = expected.optJSONObject("weeklySchedule");
                JSONObject saved = actual.optJSONObject("weeklySchedule");
                if (wanted == null || saved == null) return false;
                String[] days = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
                for (String day : days) {
                    JSONObject one = wanted.optJSONObject(day);
                    JSONObject two = saved.optJSONObject(day);
                    if (one == null || two == null) return false;
                    if (one.optInt("dailyMode", -1) != two.optInt("dailyMode", -1)) return false;
                    if (!sameTimes(one.optJSONArray("onOffTimes"), two.optJSONArray("onOffTimes"))) return false;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null arrays count as length 0, so a missing array matches an empty one. Pairs are compared
     * by position, so the same times in a different order do not match. A missing "on" or "off"
     * reads as "" on both sides.
     */
    private static boolean sameTimes(JSONArray a, JSONArray b) {
        int lengthA = a == null ? 0 : a.length();
        int lengthB = b == null ? 0 : b.length();
        if (lengthA != lengthB) return false;
        for (int i = 0; i < lengthA; i++) {
            JSONObject one = a.optJSONObject(i);
            JSONObject two = b.optJSONObject(i);
            if (one == null || two == null) return false;
            if (!one.optString("on", "").equals(two.optString("on", ""))) return false;
            if (!one.optString("off", "").equals(two.optString("off", ""))) return false;
        }
        return true;
    }

    /**
     * Returns true when the bind worked and the remote reported success through the callback,
     * either by its flag or by a message containing "success". Both values are read once the
     * binding action returns, so only a callback that has already arrived by then counts.
     */
    static boolean setBoardcardSchedule(Context context, long nextOnTime, long nextOffTime) {
        if (!hasBoardcard(context)) return false;
        final boolean[] success = { false };
        final String[] resultMessage = { "" };
        boolean bound = withService(context, BOARDCARD_PKG, BOARDCARD_SERVICE, binder -> {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(BOARDCARD_DESCRIPTOR);
                    // The remote reads these fields in this exact order: the int, then the OFF
                    // time, then the ON time. Reordering them would send the wrong values.
                    data.writeInt(1);
                    data.writeLong(nextOffTime);
                    data.writeLong(nextOnTime);
                    // The callback binder shares the success and resultMessage arrays, so when the
                    // remote answers, the result lands where the return line reads it.
                    data.writeStrongBinder(new ResultCallback(success, resultMessage));
                    binder.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                LogStore.add(context, "Huidu75 boardcard AIDL loi: " + e.getMessage());
            }
        });
        return bound && (success[0] || resultMessage[0].contains("success"));
    }

    static boolean cancelBoardcardSchedule(Context context) {
        if (!hasBoardcard(context)) return false;
        final boolean[] success = { false };
        boolean bound = withService(context, BOARDCARD_PKG, BOARDCARD_SERVICE, binder -> {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(BOARDCARD_DESCRIPTOR);
                    data.writeStrongBinder(new ResultCallback(success, new String[]{""}));
                    binder.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                LogStore.add(context, "Huidu75 boardcard cancel loi: " + e.getMessage());
            }
        });
        // No message is checked here, so only the callback's success flag can confirm the cancel.
        return bound && success[0];
    }

    static boolean shutdownBoardcard(Context context) {
        if (!hasBoardcard(context)) return false;
        final boolean[] success = { false };
        boolean bound = withService(context, BOARDCARD_PKG, BOARDCARD_SERVICE, binder -> {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(BOARDCARD_DESCRIPTOR);
                    data.writeStrongBinder(new ResultCallback(success, new String[]{""}));
                    binder.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } catch (RemoteException e) {
                LogStore.add(context, "Huidu75 boardcard shutdown loi: " + e.getMessage());
            }
        });
        // Same pattern as cancel with a different transaction code: true only if the callback set
        // the success flag.
        return bound && success[0];
    }

    /**
     * readException rethrows any exception the service wrote into the reply before the int status
     * is read; callers treat only 0 as success.
     */
    private static int toolboxSetConfig(IBinder binder, String key, String json) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(TOOLBOX_DESCRIPTOR);
            data.writeString(key);
            data.writeString(json);
            binder.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Returns the stored JSON string for key, or null if the service wrote none, which callers
     * treat as a failed readback.
     */
    private static String toolboxGetConfig(IBinder binder, String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(TOOLBOX_DESCRIPTOR);
            data.writeString(key);
            binder.transact(3, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Binds explicitly to pkg/cls, blocks up to 2500 ms for onServiceConnected, then runs action
     * with the binder. Returns true only if the action ran. A failed bind, a timeout, a null
     * binder or any exception, including interruption of the wait, gives false. onServiceConnected
     * is delivered on the main thread, so calling this from the main thread would block that
     * callback until the wait times out.
     */
    private static boolean withService(Context context, String pkg, String cls, BinderAction action) {
        final CountDownLatch latch = new CountDownLatch(1);
        final IBinder[] binder = { null };
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                latch.countDown();
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        };
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, cls));
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return false;
            // A null binder can arrive even when the callback fires, and it is treated like a
            // timeout.
            if (!latch.await(2500, TimeUnit.MILLISECONDS) || binder[0] == null) return false;
            action.run(binder[0]);
            return true;
        } catch (Exception e) {
            LogStore.add(context, "Huidu75 bind " + pkg + " loi: " + e.getMessage());
            return false;
        } finally {
            // The unbind runs on every path, including a failed or timed-out bind. Exceptions from
            // it are dropped so they cannot replace the return value.
            try { context.unbindService(connection); } catch (Exception ignored) { }
        }
    }

    /**
     * getPackageInfo throws when the package is absent, and any exception is read as not
     * installed.
     */
    private static boolean installed(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Local binder handed to the boardcard service as a reply channel. It writes the remote's
     * success flag and message into arrays owned by the caller. The arrays have no
     * synchronization, and the caller reads them after its transaction returns.
     */
    private static final class ResultCallback extends Binder {
        private final boolean[] success;
        private final String[] message;

        ResultCallback(boolean[] success, String[] message) {
            this.success = success;
            this.message = message;
            // Registers the descriptor so the framework's interface query reports
            // CALLBACK_DESCRIPTOR, with no local interface object.
            attachInterface(null, CALLBACK_DESCRIPTOR);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                // enforceInterface throws if the sender's token differs, so a call with the wrong
                // descriptor never changes the flags.
                data.enforceInterface(CALLBACK_DESCRIPTOR);
                success[0] = data.readInt() != 0;
                message[0] = data.readString();
                if (reply != null) reply.writeNoException();
                return true;
            }
            // Other codes, such as the framework's interface and dump queries, are passed to
            // Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
