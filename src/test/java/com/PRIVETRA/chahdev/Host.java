package com.PRIVETRA.chahdev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as the phone does it: each service the app started gets
 * its command, IntentService work is run to its end, and a service that stopped itself goes.
 */
final class Host {
    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {}

    static Application app() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            try {
                // the support library's LocalBroadcastManager would keep an earlier test's app
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return application;
    }

    /** Records the local broadcasts of the actions, as the app's receivers see them. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The actions of the intents, in order. */
    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Starts the service with the intent, as the app does, and runs it. */
    static void start(Intent intent) {
        app().startService(intent);
        runServices();
    }

    /** The running instance of the service, created when there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName(), new Intent(app(), type)).get();
    }

    private static ServiceController<? extends Service> controller(String name, Intent intent) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /** Starts the services the app started until none is left. */
    static void runServices() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = controller(name, intent);
            Service service = controller.withIntent(intent).startCommand(0, ++startId).get();
            if (service instanceof IntentService) {
                shadowOf(worker((IntentService) service)).idle();
            }
            shadowOf(getMainLooper()).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                services.remove(name);
            }
        }
    }

    static Looper worker(IntentService service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Keeps the service's worker thread busy until the latch is counted down, so intents queue. */
    static CountDownLatch hold(IntentService service) {
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(worker(service)).post(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return latch;
    }

    /** Runs services and the main looper until the condition holds, for work on other threads. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
