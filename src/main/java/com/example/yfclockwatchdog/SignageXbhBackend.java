/*
 * Drives a power timer through raw Binder transactions on a system service that is looked up by
 * reflection through the hidden ServiceManager class. Each operation first fetches the platform
 * binder and asks it, by transaction code, for a child binder (the RTC timer or the system
 * interface). It then sends hand-built Parcels to that child. Scheduling writes the off and on
 * times, reads both back, and succeeds only when both writes were accepted and neither readback is
 * a marker string. Failures are logged and returned as a CommandResult or false rather than
 * thrown.
 */
package com.example.yfclockwatchdog;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;

import java.util.Calendar;

final class SignageXbhBackend {
    /**
     * Name passed to ServiceManager.getService; when it is not registered, getPlatform throws, and
     * each public method catches that and reports failure.
     */
    private static final String SERVICE = "XbhMiddleware";
    private static final String PLATFORM_DESCRIPTOR = "xbh.platform.aidl.IPlatformAidl";
    private static final String RTC_DESCRIPTOR = "xbh.platform.aidl.IRtcTimerAidl";
    private static final String SYSTEM_DESCRIPTOR = "xbh.platform.aidl.ISystemAidl";

    /**
     * These codes are sent to the platform binder and return child binders, while the codes below
     * are sent to those children, so equal values such as GET_SYSTEM and CLEAN_DATE address
     * different interfaces.
     */
    private static final int GET_RTC = 11;
    private static final int GET_SYSTEM = 15;

    private static final int SET_WEEKLY = 8;
    private static final int SET_DATE = 9;
    private static final int CLEAN_WEEKLY = 14;
    private static final int CLEAN_DATE = 15;
    private static final int SET_OFF = 16;
    private static final int GET_OFF = 17;
    private static final int SET_ON = 18;
    private static final int GET_ON = 19;
    private static final int POWER_OFF = 9;

    private SignageXbhBackend() {}

    /**
     * True only when both the service and its RTC child can be obtained; serviceDeclared checks
     * just the first step, so a device can be declared yet not available.
     */
    static boolean available() {
        try {
            return getChild(getPlatform(), GET_RTC, PLATFORM_DESCRIPTOR) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean serviceDeclared() {
        try {
            return getPlatform() != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Sends off first, then on, then reads both back on the same RTC binder; a write that returns
     * false does not stop the later steps. Readbacks go through readStringSafe, so a failed read
     * becomes a string that fails verification rather than an exception.
     */
    static CommandResult setPowerOnOff(Context context, Calendar off, Calendar on, String source) {
        try {
            IBinder rtc = getChild(getPlatform(), GET_RTC, PLATFORM_DESCRIPTOR);
            if (rtc == null) throw new IllegalStateException("IRtcTimerAidl unavailable");
            boolean offAccepted = setDateTime(rtc, SET_OFF, off);
            boolean onAccepted = setDateTime(rtc, SET_ON, on);
            String readbackOff = readStringSafe(rtc, GET_OFF);
            String readbackOn = readStringSafe(rtc, GET_ON);
            // Example: both writes accepted and readbacks of ordinary time text give
            // verified=true, but a readback of error:RemoteException or transact=false makes it
            // false even though the writes were accepted.
            boolean verified = offAccepted && onAccepted
                    && !readbackOff.startsWith("error")
                    && !readbackOn.startsWith("error")
                    && !"transact=false".equals(readbackOff)
                    && !"transact=false".equals(readbackOn);
            LogStore.add(context, source + " - XBH RTC verified=" + verified
                    + " OFF=" + offAccepted + " ON=" + onAccepted
                    + " readbackOff=" + readbackOff + " readbackOn=" + readbackOn);
            if (verified) {
                return CommandResult.confirmed(
                        "Firmware 55-inch đã nhận lịch",
                        "RTC readback OFF=" + readbackOff + ", ON=" + readbackOn
                );
            }
            return CommandResult.failed(
                    "Firmware 55-inch không xác nhận lịch",
                    "OFF=" + offAccepted + ", ON=" + onAccepted
                            + ", readback=" + readbackOff + "/" + readbackOn
            );
        } catch (Exception error) {
            LogStore.add(context, source + " - XBH schedule error=" + error);
            return CommandResult.failed("Không gửi được lịch tới 55-inch", error.toString());
        }
    }

    static CommandResult clearOldSchedule(Context context, String source) {
        return disable(context, source);
    }

    /**
     * Clears the weekly and date schedules separately and confirms when at least one clear returns
     * true; only both false counts as a failure.
     */
    static CommandResult disable(Context context, String source) {
        try {
            IBinder rtc = getChild(getPlatform(), GET_RTC, PLATFORM_DESCRIPTOR);
            if (rtc == null) throw new IllegalStateException("IRtcTimerAidl unavailable");
            boolean weekly = callBoolean(rtc, CLEAN_WEEKLY, RTC_DESCRIPTOR);
            boolean date = callBoolean(rtc, CLEAN_DATE, RTC_DESCRIPTOR);
            LogStore.add(context, source + " - XBH clear weekly=" + weekly + " date=" + date);
            if (!weekly && !date) {
                return CommandResult.failed("Firmware 55-inch từ chối hủy lịch", "weekly=false, date=false");
            }
            return CommandResult.confirmed("Firmware 55-inch đã hủy lịch", "weekly=" + weekly + ", date=" + date);
        } catch (Exception error) {
            LogStore.add(context, source + " - XBH clear error=" + error);
            return CommandResult.failed("Không hủy được lịch 55-inch", error.toString());
        }
    }

    /**
     * Uses the system child rather than the RTC child, and returns false both for a rejected call
     * and for any exception.
     */
    static boolean powerOffNow(Context context, String source) {
        try {
            IBinder system = getChild(getPlatform(), GET_SYSTEM, PLATFORM_DESCRIPTOR);
            if (system == null) throw new IllegalStateException("ISystemAidl unavailable");
            boolean accepted = callBoolean(system, POWER_OFF, SYSTEM_DESCRIPTOR);
            LogStore.add(context, source + " - XBH powerOff=" + accepted);
            return accepted;
        } catch (Exception error) {
            LogStore.add(context, source + " - XBH powerOff error=" + error);
            return false;
        }
    }

    /**
     * ServiceManager is not in the public SDK, so it is reached by reflection; a null or
     * non-binder result becomes an exception so callers have a single failure path.
     */
    private static IBinder getPlatform() throws Exception {
        Object value = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class)
                .invoke(null, SERVICE);
        if (!(value instanceof IBinder)) throw new IllegalStateException(SERVICE + " missing");
        return (IBinder) value;
    }

    /**
     * The request always carries the platform interface token whatever child is asked for; the
     * descriptor argument only labels the null-child error. readException rethrows any remote
     * exception the service wrote before the binder is read.
     */
    private static IBinder getChild(IBinder parent, int code, String descriptor) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(PLATFORM_DESCRIPTOR);
            if (!parent.transact(code, data, reply, 0)) throw new IllegalStateException("XBH transaction " + code + " failed");
            reply.readException();
            IBinder child = reply.readStrongBinder();
            if (child == null) throw new IllegalStateException(descriptor + " is null");
            return child;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Encodes year, 1-based month, day, hour and minute, then a trailing int; seconds and time
     * zone are not sent. Example: Calendar month 0 is written as 1. A false transact maps to
     * false, while a remote exception propagates to the caller.
     */
    private static boolean setDateTime(IBinder binder, int code, Calendar value) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(RTC_DESCRIPTOR);
            data.writeInt(value.get(Calendar.YEAR));
            data.writeInt(value.get(Calendar.MONTH) + 1);
            data.writeInt(value.get(Calendar.DAY_OF_MONTH));
            data.writeInt(value.get(Calendar.HOUR_OF_DAY));
            data.writeInt(value.get(Calendar.MINUTE));
            data.writeInt(1);
            if (!binder.transact(code, data, reply, 0)) return false;
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the interface token and treats any nonzero int in the reply as true.
     */
    private static boolean callBoolean(IBinder binder, int code, String descriptor) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            if (!binder.transact(code, data, reply, 0)) return false;
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Never throws: any exception becomes a string such as error:IllegalStateException, whose
     * error prefix setPowerOnOff checks.
     */
    private static String readStringSafe(IBinder binder, int code) {
        try {
            return readString(binder, code);
        } catch (Exception error) {
            return "error:" + error.getClass().getSimpleName();
        }
    }

    private static String readString(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(RTC_DESCRIPTOR);
            // Returns marker strings instead of throwing so setPowerOnOff can log and test them; a
            // null reply string becomes the text null.
            if (!binder.transact(code, data, reply, 0)) return "transact=false";
            reply.readException();
            String value = reply.readString();
            return value == null ? "null" : value;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
