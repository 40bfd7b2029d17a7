package com.privolor.keyboard.theme.supercolor;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * As on a phone, a service that no installed app has is not bound: the bind fails. Robolectric would list it as
 * started and never connect it, as for Google Play services' advertising id, which the Facebook SDK asks for. Set
 * for the tests and the start command in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowInstalledServices extends ShadowContextImpl {
    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0) == null) {
            return false;
        }
        return super.bindService(service, connection, flags);
    }
}
