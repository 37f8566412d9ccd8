/*
 * Plays the host's part for services in Robolectric tests. It keeps one instance per service class
 * and numbers every start request with a shared counter. deliver is the usual entry: it starts,
 * drains the IntentService worker looper, then alternates idling the main looper with running each
 * service the app queued. start on its own leaves the worker's messages queued until awaitWorker
 * runs.
 */
package zennolor.music.classic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part for the tests and RunService: creates services, delivers each intent
 * through onStartCommand, waits for an IntentService's worker, runs the services that the app
 * started in turn, and idles the main looper so broadcasts reach the app's receivers.
 */
final class ServiceHost {
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * Incremented before use across all of this host's services, so start ids begin at 1 and never
	 * repeat.
	 */
	private int startId;

	ServiceHost() {
		// The delete task runs where it is executed; its result still goes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The running instance of a service, created on first use as the host creates it.
	 */
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// create() runs onCreate, which for an IntentService sets up the worker looper that
			// awaitWorker later drains.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/**
	 * Delivers the intent without waiting for the worker.
	 */
	void start(Service service, Intent intent) {
		service.onStartCommand(intent, 0, ++startId);
	}

	/**
	 * Delivers the intent, waits for the worker, then lets the app's started services and
	 * broadcasts run.
	 */
	void deliver(Service service, Intent intent) {
		start(service, intent);
		awaitWorker(service);
		settle();
	}

	static void awaitWorker(Service service) {
		// Other services get no worker drain; whatever they queue is left to settle's main-looper
		// idle.
		if (!(service instanceof IntentService))
			return;
		try {
			// IntentService keeps its worker looper in the private field mServiceLooper, read here
			// by reflection. If it cannot be read, an IllegalStateException is thrown.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			// Idling runs every queued message, so every intent delivered so far has been handled
			// when this returns.
			shadowOf((Looper) field.get(service)).idle();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper and each service that the app started, until none is left.
	 */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		// Each call takes one queued startService intent. Services started by the ones run here
		// are queued too, so the loop ends only when none remain.
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(next.getComponent().getClassName())
						.asSubclass(Service.class);
				// An already-created instance is reused, so a service started twice keeps its
				// state.
				Service service = service(type);
				start(service, next);
				awaitWorker(service);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Idling after each service lets its broadcasts and any AsyncTask results reach their
			// receivers before the next start.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Destroys every service, as the host does when they stop.
	 */
	void destroy(Service service) {
		// onDestroy is called directly, and the map entry is removed so that the next service()
		// call creates a fresh instance. The entry is keyed by the object's runtime class.
		service.onDestroy();
		services.remove(service.getClass());
	}
}
