/*
 * Keeps one ServiceController per service class name, created and run through onCreate on first
 * use. startServices drains the intents that Robolectric recorded from startService and delivers
 * each one to its controller with a rising startId. run repeats this, then idles every live
 * background looper and then the main looper. It stops once a pass starts nothing and finds the
 * main looper idle. Construct it before any service or broadcast work, since the constructor
 * resets LocalBroadcastManager and sets the storage and AsyncTask behaviour.
 */
package com.dalnetor.tumi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android system's part under Robolectric, which only records the services that app code
 * starts: this starts each of them (one instance per service class, as Android keeps), idles the
 * main looper and waits for the background work, until nothing is left. External storage is
 * mounted, as on a device.
 */
final class AndroidHost {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Shared across calls, so every delivered start gets a new, higher id.
	 */
	private int startId;

	AndroidHost() {
		// A new process: the support library's LocalBroadcastManager singleton, which Robolectric
		// does not reset, would otherwise keep the receivers of earlier tests' services.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask work runs at once, so it is done when execute returns; results still go
		// through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// The controller stored under type's name was built from that class, so the cast matches
		// it.
		return (T) this.controller(type.getName()).get();
	}

	private ServiceController<? extends Service> controller(String className) {
		ServiceController<? extends Service> controller = this.services.get(className);
		if (controller == null) {
			try {
				// create runs onCreate once; later starts reuse this same instance.
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			this.services.put(className, controller);
		}
		return controller;
	}

	/** Starts each service intent recorded so far, without waiting for its work. */
	boolean startServices() {
		Application application = RuntimeEnvironment.getApplication();
		boolean started = false;
		for (Intent intent = shadowOf(application).getNextStartedService(); intent != null;
				intent = shadowOf(application).getNextStartedService()) {
			// Routed by the intent's component class, so every recorded intent must be explicit.
			this.controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++this.startId);
			started = true;
		}
		return started;
	}

	/** Starts the recorded services and runs the loopers until nothing is left to do. */
	void run() {
		boolean busy;
		do {
			busy = this.startServices();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// A looper whose thread has ended can take no more work, so only live ones are
				// idled.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			// Read before idling, because idling would clear it. Main-looper work can record new
			// service starts, so any such work forces another pass.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
		} while (busy);
	}
}
