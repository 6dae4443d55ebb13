// Installs the vendor-service stand-ins under Robolectric; see the class comment.
package com.example.yfclockwatchdog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Installs the vendor-service stand-ins under Robolectric, where the boards' firmware is absent:
 * the Huidu Toolbox and esell boardcard as installed packages whose service binds, and
 * XbhMiddleware through a ServiceManager shadow (name it in @Config(shadows = ...)).
 */
public final class VendorServices {
    private VendorServices() {
    }

    static void installBound(Application app, String packageName, String service, IBinder binder) {
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(packageName, service), binder);
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** ServiceManager that answers "XbhMiddleware" with the installed stand-in. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class XbhServiceManager extends ShadowServiceManager {
        static IBinder xbh;

        @Implementation
        protected static IBinder getService(String name) {
            if ("XbhMiddleware".equals(name) && xbh != null) return xbh;
            return ShadowServiceManager.getService(name);
        }
    }
}
