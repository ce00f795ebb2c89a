/*
 * Does the work Android would do for the services that Robolectric only records. Started intents
 * become running services, IntentService work and paused AsyncTasks are run, and main looper
 * messages are drained, pass after pass until a pass finds nothing. newBroadcasts hands out each
 * AudioCache broadcast once.
 */
package com.privinor.backgroundmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the part of Android's work that Robolectric leaves out: it runs the services that
 * startService names, waits for their worker threads and for AsyncTasks, and delivers the
 * broadcasts, until nothing is left to do. Used by the tests and by AudioCacheServiceExample.
 */
final class ServiceHost {

    /**
     * AsyncTasks wait here until run calls runAll, so a test decides when background work happens.
     */
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    /**
     * An index into the application's full broadcast list; it moves past every broadcast, whether
     * it matches or not.
     */
    private int broadcastsSeen;

    ServiceHost() {

        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    }

    void run() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            // Another pass is needed whenever a task ran or a service started, since either one
            // may post messages, queue tasks or start more services.
            busy = asyncTasks.runAll() > 0;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                runService(intent);
                busy = true;
            }
        }
    }

    /** Sends the service a start intent, as Android does, then runs what that starts. */
    void start(ServiceController<? extends Service> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        run();
    }

    /** The AudioCache broadcasts sent since the last call, in order. */
    List<Intent> newBroadcasts() {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<Intent> found = new ArrayList<>();
        for (; broadcastsSeen < all.size(); broadcastsSeen++)
            if (all.get(broadcastsSeen).getAction().startsWith("com.privinor.backgroundmusic.AudioCache.broadcast."))
                found.add(all.get(broadcastsSeen));
        return found;
    }

    private void runService(Intent intent) {
        Class<? extends Service> type;
        try {
            // Started intents must name a component; the class is loaded by that name, so any
            // service type can be run.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        Service service = controller.get();
        if (service instanceof IntentService)
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        controller.destroy();
    }
}
