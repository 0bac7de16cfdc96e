package com.dortario.burungnuri.host;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the intents given to startService apart from those given to bindService, which Robolectric
 * records in one list, so that the host hands only started services an onStartCommand.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {
    static final List<Intent> started = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        started.add(service);
        return super.startService(service);
    }
}
