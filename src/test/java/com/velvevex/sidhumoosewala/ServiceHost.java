/*
 * Fills in for the system's service side under Robolectric, which only records calls. Services are
 * created lazily, one per class. Recorded start intents are fed to onStartCommand with rising
 * start ids, and the loopers are idled between deliveries so that work posted by one service can
 * start the next. Creating a host also binds AudioService, so every test builds one before
 * launching a screen.
 */
package com.velvevex.sidhumoosewala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for services under Robolectric, which only records startService and
 * bindService: it creates each service once, delivers the intents started so far, binds the
 * player, and gives Robolectric's media player one second of media for every data source.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so repeated starts reach the same created instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services, so start ids rise across the whole host starting from 1.
     */
    private int startId;

    ServiceHost() {
        // Every data source reports a 1000 ms duration and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Creates AudioService and hands its binder to Robolectric, so a screen's bindService
        // connects to that instance.
        shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class), this.service(AudioService.class).onBind(new Intent()));
    }

    /** The one running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = this.services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            this.services.put(cls.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers every started intent, and those its work starts in turn, running the main and the
     * worker loopers between them, until nothing is left to do.
     */
    void run() {
        // Capped at 500 deliveries so services that keep starting each other end the loop instead
        // of hanging the test; past the cap it returns without failing.
        for (int round = 0; round < 500; round++) {
            idle();
            Intent intent = shadowOf(this.app).getNextStartedService();
            if (intent == null) {
                // Idles a second time before giving up, since looper work may still start a
                // service after the first pass.
                idle();
                intent = shadowOf(this.app).getNextStartedService();
                if (intent == null) {
                    return;
                }
            }
            ComponentName component = intent.getComponent();
            // Intents without an explicit component cannot be mapped to a class, so they are
            // dropped.
            if (component == null) {
                continue;
            }
            try {
                Service service = this.service(Class.forName(component.getClassName()).asSubclass(Service.class));
                // Flags are always 0.
                service.onStartCommand(intent, 0, ++this.startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs every looper, the workers' first, until all of them are idle. */
    static void idle() {
        // Three passes, because a worker's result posted to the main looper may post more work
        // back to a worker. Workers go first in each pass so their results reach the main looper
        // in the same pass.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
