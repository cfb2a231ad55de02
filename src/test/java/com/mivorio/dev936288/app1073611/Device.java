package com.mivorio.dev936288.app1073611;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does a device's part for services, which Robolectric leaves undone: each started intent reaches
 * a live instance of the service it names, and bindService is answered with that instance's binder.
 */
public final class Device {
    private static final String P = "com.mivorio.dev936288.app1073611.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** The local broadcasts sent so far, in order. */
    public final List<Intent> broadcasts = new ArrayList<>();
    private int startId;

    public Device(String... broadcastActions) {
        // A new app per test: services of an earlier test must not hear this one's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A device's decoder knows each track's length: every source here lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                service(Class.forName(info.name).asSubclass(Service.class));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : broadcastActions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The live instance of a service; every service of the manifest is made at the start. */
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            for (Intent bind : new Intent[]{new Intent(app, type), new Intent(P + "audio.action.START", null, app, type),
                    new Intent(P + "audio.action.PLAY", null, app, type)}) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
            }
        }
        return type.cast(service);
    }

    /** A device destroys a service that stopped itself: its next start makes a new instance. */
    public void destroyStopped(Class<? extends Service> type) {
        if (shadowOf(services.get(type)).isStoppedBySelf()) {
            services.remove(type).onDestroy();
        }
    }

    /** Delivers started intents and runs the main looper, at least once, until done holds; fails after 10 s. */
    public void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (isBindOnly(next)) {
                    continue;
                }
                try {
                    service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(next, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; broadcasts: " + broadcasts);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric lists bound intents with the started ones; those the screens only bind with
     * (the audio service's START, the cache service's plain intent) are not started on a device.
     */
    private static boolean isBindOnly(Intent intent) {
        return intent.getAction() == null ? AudioCacheService.class.getName().equals(intent.getComponent().getClassName())
                : intent.getAction().equals(P + "audio.action.START");
    }

    /** Runs until a broadcast of that action has been sent, and returns it. */
    public Intent await(String action) {
        runUntil(() -> find(action) != null);
        return find(action);
    }

    public Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
