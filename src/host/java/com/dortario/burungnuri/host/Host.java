package com.dortario.burungnuri.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;

import com.dortario.burungnuri.AudioCacheService;
import com.dortario.burungnuri.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, and no more: it creates the services that
 * startService and bindService ask for (HostContextShadow, named in robolectric.properties, tells them apart), hands them their start intents, registers the binders that
 * their onBind returns, and, as the device's media decoder, says how long a track lasts (a path to a
 * missing file fails with an I/O error when it plays). MediaStoreProvider stands in for its media store.
 */
public class Host {
    /** The length, in milliseconds, that the decoder reports for every playable track. */
    public static final int TRACK_DURATION = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    /** The device's media store, registered under MediaStore.AUTHORITY. */
    public final MediaStoreProvider mediaStore;
    private int startId;

    public Host() {
        HostContextShadow.started.clear();
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0);
            String name = source.toString();
            if (name.startsWith("/") && !new File(name).exists()) {
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        // Bound services: the binder must be known before an activity binds with that intent.
        bindable(new Intent(service(AudioService.class).getStartAction(), null, app, AudioService.class));
        service(AudioCacheService.class);
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        Service service = services.get(intent.getComponent().getClassName());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Opens the manifest's launcher activity, as the launcher does, and settles. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type, new Intent(app, type)).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and hands each started service its intent, until the condition holds or
     * ten seconds have passed; background threads (intent services, tasks) run meanwhile. Returns
     * the condition's last answer.
     */
    public boolean settleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            if (!step() && condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            pause();
        }
    }

    /** Settles until nothing has happened for a quarter of a second. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() - quietSince < 250 && System.currentTimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            pause();
        }
    }

    /** Runs what is due on the main looper and delivers started services; true when anything ran. */
    private boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        while (!HostContextShadow.started.isEmpty()) {
            Intent intent = HostContextShadow.started.remove(0);
            busy = true;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return busy;
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
