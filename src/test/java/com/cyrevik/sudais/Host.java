package com.cyrevik.sudais;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Android's part, for the start and the tests, under Robolectric: a fresh app process with
 * AudioCacheService created in it. It hands intents to the service, creates each service that is
 * asked to start (Robolectric only records those) and waits until it stops itself, waits for
 * AsyncTasks, runs the main looper until nothing more happens, and records every AudioCache
 * broadcast.
 */
final class Host {

	static final String EXTRA = "com.cyrevik.sudais.extra.";
	private static final String BROADCAST = "com.cyrevik.sudais.AudioCache.broadcast.";
	private static final String[] BROADCASTS = { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
			"ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED", "CANCELLED" };
	private static final long TIMEOUT_MS = 30000;

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final ServiceController<AudioCacheService> controller;
	final AudioCacheService service;
	private int startId;

	Host() {
		// A new process holds no local broadcast manager and no registered map of an earlier one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);

		IntentFilter filter = new IntentFilter();

		for (String name : BROADCASTS) {
			filter.addAction(BROADCAST + name);
		}

		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}

		}, filter);

		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	static Intent action(String name) {
		return new Intent("com.cyrevik.sudais.AudioCache.action." + name);
	}

	static String shortName(String action) {
		return action.substring(action.lastIndexOf('.') + 1);
	}

	List<Intent> all(String name) {
		List<Intent> found = new ArrayList<>();

		for (Intent b : broadcasts) {
			if (b.getAction().equals(BROADCAST + name)) {
				found.add(b);
			}
		}

		return found;
	}

	Intent last(String name) {
		List<Intent> found = all(name);

		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/**
	 * Delivers the intent to the service as a start request, then runs what follows from it.
	 */
	int send(Intent intent) throws Exception {
		int result = service.onStartCommand(intent, 0, ++startId);

		run();

		return result;
	}

	void run() throws Exception {
		boolean busy = true;

		while (busy) {
			waitForAsyncTasks();
			busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();

			Intent next = shadowOf(app).getNextStartedService();

			if (next != null) {
				start(next);
				busy = true;
			}
		}
	}

	/**
	 * AsyncTask.execute runs tasks one after another: this one ends after those before it.
	 */
	private static void waitForAsyncTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);

		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);

		if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
			throw new AssertionError("AsyncTasks still running");
		}
	}

	private void start(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		ShadowService shadow = shadowOf(started.get());
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;

		while (!shadow.isStoppedBySelf()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError(type.getSimpleName() + " did not stop");
			}

			Thread.sleep(5);
		}

		started.destroy();
	}

}
