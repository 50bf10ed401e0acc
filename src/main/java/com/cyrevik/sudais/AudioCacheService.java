/*
 * Runs an Android service that keeps an in-memory map of cached audio items, starts downloads into
 * it, and hands saving, loading and per-item updates of that map to separate services. Four inner
 * receivers turn the local broadcasts from the downloader, loader, saver and updater back into
 * status changes, and re-broadcast them under the AudioCache action names. The static caches
 * registry passes maps between components by filename: startSaver and selectCache register a map
 * there, and loaded maps are looked up there with getCache. Callers reach the service through
 * onStartCommand actions or the bound CacheOperations methods. Each download raises
 * activeDownloads and keeps the service in the foreground until the count falls back to zero,
 * which also saves the map if anything changed.
 */
package com.cyrevik.sudais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheOperations {

	/**
	 * SharedPreferences file name. It holds one boolean per cache id under the not-found prefix,
	 * written by markNotFound and read by wasNotFound.
	 */
	private static final String ITEM_CACHE_PREFS_NAME = "AudioCacheService";
	private static final String ITEM_PREF_PREFIX_NOT_FOUND = "notfound_";

	static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	/**
	 * Shared by startForeground and the progress updates, so every download reuses one
	 * notification.
	 */
	private static final int NOTIFICATION_ID = R.id.audio_download_notification;

	/**
	 * Static registry of maps by filename, created lazily by registerCache as a ConcurrentHashMap.
	 * It is shared by every instance of this service and by any code calling getCache.
	 */
	private static Map<String, AudioCacheMap> caches;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private CacheOperations.StatusListener statusListener;

	/**
	 * URLs whose download has started or been reported as downloading. The field becomes null
	 * rather than empty once the last URL is removed. isPending reads it, so download ignores a
	 * second request for the same URL.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of downloads holding the foreground notification. It is raised in download and lowered
	 * only in finishDownload, which clamps it at zero.
	 */
	private int activeDownloads;
	/**
	 * Changes are found by comparing wall-clock times. itemStatusListener stamps lastChangeTime,
	 * and lastSaveTime is stamped, with the time that save started, only when the saver reports
	 * SAVED for savingFile.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Filename of the save in flight, or empty. startSaver drops another save for the same name
	 * until a saver broadcast clears it.
	 */
	private String savingFile;
	/**
	 * Filename of the load in flight, or empty. startLoader skips a second request for the same
	 * name until a loader broadcast clears it.
	 */
	private String loadingFile;
	/**
	 * Filename of the map now held in cache. Downloads carry it so their results can be matched
	 * back to this map. Save and load requests with an empty filename fall back to it.
	 */
	String currentFile = "";
	/**
	 * A filename to load once the running save ends; the saver receiver starts that load and then
	 * clears this field.
	 */
	private String pendingFile = "";

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns each delete result reported by a map into a DELETED or ERROR broadcast. It is attached
	 * to every map this service selects, so results reach listeners whichever map is current.
	 */
	private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {

		@Override
		public final void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}

	};

	/**
	 * Map behind all item queries and updates. selectCache, mergeCache and onCreate replace it,
	 * and onDestroy sets it to null, so most accessors copy it to a local and check for null
	 * first.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	/**
	 * Attached to the current map. Each item status change stamps lastChangeTime, so the next
	 * saveIfChanged writes the map. The change is then re-broadcast locally and passed to any
	 * registered statusListener.
	 */
	private CacheOperations.StatusListener itemStatusListener = new CacheOperations.StatusListener() {

		@Override
		public final void onStatusChanged(String key, CacheItem.ItemStatus state) {

			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("com.cyrevik.sudais.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cyrevik.sudais.extra.STATUS", state.name());
			intent.putExtra("com.cyrevik.sudais.extra.FILE", key);

			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}

	};

	/**
	 * Registers a map under id, or removes id when cache is null; null or empty ids are ignored.
	 * Because the registry is created lazily, getCache returns null until the first registration.
	 */
	public static void registerCache(String id, AudioCacheMap cache) {

		if (id == null) {
			return;
		}

		if (id.length() <= 0) {
			return;
		}

		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}

		if (cache != null) {
			caches.put(id, cache);
		} else {
			caches.remove(id);
		}
	}

	/**
	 * Reads the flag that markNotFound stores for id. An empty id, or an id with no stored flag,
	 * gives false.
	 */
	static boolean wasNotFound(Context context, String id) {
		int len = id.length();

		if (len <= 0) {
			return false;
		}

		SharedPreferences prefs = context.getSharedPreferences(ITEM_CACHE_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			return prefs.getBoolean(ITEM_PREF_PREFIX_NOT_FOUND + id, false);
		}

		return false;
	}

	/**
	 * Starts a save of the current map only when a status change is newer than the last confirmed
	 * save.
	 */
	private void saveIfChanged() {

		if (hasChangedSinceSave()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Registers the map under filename so it can be found through getCache, then starts the saver
	 * as a foreground service. The start time goes out as TIMESTAMP, returns in the SAVED
	 * broadcast, and becomes lastSaveTime. A second save of the same name is dropped while
	 * savingFile still holds it. Null or empty names and a null map are ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {

		if (filename == null) {
			return;
		}

		if (filename.length() <= 0) {
			return;
		}

		if (cache == null) {
			return;
		}

		if (filename.equals(savingFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		registerCache(filename, cache);

		intent.putExtra("com.cyrevik.sudais.extra.FILENAME", filename);
		intent.putExtra("com.cyrevik.sudais.extra.TIMESTAMP", System.currentTimeMillis());
		savingFile = filename;

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Reads the static field once into a local, so the null check and the lookup see the same map.
	 * Null or empty ids, or a registry not yet created, give null.
	 */
	public static AudioCacheMap getCache(String id) {

		if (id == null) {
			return null;
		}

		if (id.length() <= 0) {
			return null;
		}

		Map<String, AudioCacheMap> map = caches;

		if (map != null) {
			return map.get(id);
		}

		return null;
	}

	/**
	 * Stores true under the not-found prefix plus id. The write uses apply, so it is asynchronous.
	 * Null or empty ids are ignored.
	 */
	private static void markNotFound(Context context, String id) {

		if (id == null) {
			return;
		}

		if (id.length() <= 0) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(ITEM_CACHE_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putBoolean(ITEM_PREF_PREFIX_NOT_FOUND + id, true);
				e.apply();
			}
		}
	}

	/**
	 * Both values are wall-clock stamps. A change in the same millisecond as a save's start
	 * therefore counts as saved: 1000 > 1000 is false.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Adopts the map registered under id as the current one. The current map's items are merged
	 * into it, it takes this service's listeners, and it is re-registered under currentFile. The
	 * stored file for id is then deleted in the background, id is flagged not found, and id is
	 * removed from the registry. Returns false for a null or empty id, for id equal to
	 * currentFile, or when nothing is registered under id.
	 */
	private boolean mergeCache(String id) {

		if (id == null) {
			return false;
		}

		if (id.length() <= 0) {
			return false;
		}

		if (id.equals(currentFile)) {
			return false;
		}

		AudioCacheMap map = getCache(id);

		if (map == null) {
			return false;
		} else {
			AudioCacheMap current = cache;

			map.deleteListener = mapListener;
			map.statusListener = itemStatusListener;

			// Skips the merge when both references are the same object, so a map is never merged
			// into itself.
			if (map != current) {
				if (current != null) {
					map.mergeFrom(current);
				}
			}

			cache = map;
			// Registered under currentFile rather than id, because id is removed from the registry
			// further down.
			registerCache(currentFile, cache);

			// getFileStreamPath resolves id inside the app's private files directory.
			File file = getFileStreamPath(id);
			String path = file.getAbsolutePath();

			if (file.exists()) {
				FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

					@Override
					public final void onDeleteComplete(boolean b) {
						// result is ignored
					}

				});

				t.execute(path);
			}

			markNotFound(this, id);

			if (caches != null) {
				caches.remove(id);
			}

			return true;
		}
	}

	/**
	 * Builds the notification template once and reuses it. download clears its text, and progress
	 * updates set the file name and the bar on this same builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {
			Context app = getApplicationContext();
			String title = getString(R.string.status_downloading);
			NotificationCompat.Builder ncb = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_ID);

			ncb = ncb.setContentTitle(title).setCategory(NotificationCompat.CATEGORY_SERVICE);
			ncb = ncb.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("");
			// Alert only once, so repeated progress notify calls for the same id make no new
			// sound. Ongoing keeps the notification from being swiped away.
			ncb = ncb.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);

			notificationBuilder = ncb;
		}

		return notificationBuilder;
	}

	/**
	 * Sets the field to null when the set empties, so the next addPendingDownload creates a fresh
	 * set.
	 */
	private void removePendingDownload(String from) {
		Set<String> pd = pendingDownloads;

		if (pd != null) {
			pd.remove(from);

			if (pd.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Pairs with the increment in download. At zero it saves the map if changed and removes the
	 * foreground notification. The clamp holds the count at zero when more finishes arrive than
	 * starts: a count of 1 and two calls leaves 0, not -1.
	 */
	private void finishDownload() {

		activeDownloads--;

		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();

			stopForeground(true);
		}
	}

	/**
	 * Returns the part after the last '/', or after the last '\' only when there is no '/'. For
	 * example, "a/b\c.mp3" gives "b\c.mp3", a path with neither separator is returned whole, and
	 * null gives an empty string.
	 */
	private static String getFileName(String path) {

		if (path == null) {
			return "";
		} else {
			int index = path.lastIndexOf('/');

			if (index < 0) {
				index = path.lastIndexOf('\\');

				if (index < 0) {
					return path;
				}
			}

			return path.substring(index + 1);
		}
	}

	/**
	 * Creates the set lazily; adding a URL already present leaves it unchanged.
	 */
	private void addPendingDownload(String from) {

		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(from);
	}

	/**
	 * Sends a generic ERROR with an empty FILE extra and no message, for cases with no detail to
	 * report.
	 */
	final void broadcastError() {

		String action = "com.cyrevik.sudais.AudioCache.broadcast.ERROR";
		Intent intent = new Intent();

		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.sudais.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	final void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Does nothing once onDestroy has cleared cache.
	 */
	public final void setItemProgress(String key, int progress) {

		AudioCacheMap local = cache;

		if (local != null) {
			local.setProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.ItemStatus state) {

		AudioCacheMap local = cache;

		if (local != null) {
			local.setStatus(key, state);
		}
	}

	final void broadcastDownloaded(String fileUrl, String downloadedPath) {

		String action = "com.cyrevik.sudais.AudioCache.broadcast.DOWNLOADED";
		Intent intent = new Intent();

		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.sudais.extra.FROM_URI", fileUrl);
		intent.putExtra("com.cyrevik.sudais.extra.TO_PATH", downloadedPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes id the current map. If nothing is registered under id, an empty map is created,
	 * registered, and filled by starting the loader; the loader's LOADED broadcast for currentFile
	 * comes back here with mergeWithCurrent set. Otherwise the registered map takes this service's
	 * listeners. When mergeWithCurrent is set and the maps differ, the current map's items are
	 * merged into it before it replaces cache.
	 */
	final void selectCache(String id, boolean mergeWithCurrent) {

		AudioCacheMap map = getCache(id);

		if (map == null) {
			currentFile = id;
			cache = map = new AudioCacheMap(mapListener);

			map.statusListener = itemStatusListener;
			registerCache(id, map);
			startLoader(id);
		} else {
			AudioCacheMap current = cache;

			map.deleteListener = mapListener;
			map.statusListener = itemStatusListener;

			if (mergeWithCurrent) {
				if ((current != null) && (map != current)) {
					map.mergeFrom(current);
				}
			}

			currentFile = id;
			cache = map;
		}
	}

	/**
	 * Returns true if the URL is already pending, already on disk, or its download has started.
	 * Returns false with no cache, an empty URL or no connection. The foreground notification and
	 * activeDownloads are raised before any of these checks, and lowered again when no download
	 * starts.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent pi) {

		// Checked before the foreground start, so a repeat request adds no second count to
		// activeDownloads.
		if (isPending(from)) {
			return true;
		}

		NotificationCompat.Builder builder = getNotificationBuilder();

		builder = builder.setContentText("");

		Notification n = builder.build();

		// A started download keeps this count until its DOWNLOADED, CANCELLED or ERROR result
		// reaches finishDownload through a receiver.
		activeDownloads++;
		startForeground(NOTIFICATION_ID, n);

		AudioCacheMap local = cache;

		if (local != null) {

			if (from != null) {

				if (from.length() > 0) {

					// Without overwrite, an item the map lists as cached whose file still exists
					// is marked READY and reported as ALREADY_IN_CACHE, with no new download. A
					// listed item whose file is missing falls through to a fresh download.
					if (!overwrite) {
						if (local.isCached(from)) {
							String into = local.getPath(from);
							File file = new File(into);

							if (file.exists()) {
								local.setStatus(from, CacheItem.ItemStatus.READY);

								String action = "com.cyrevik.sudais.AudioCache.broadcast.ALREADY_IN_CACHE";
								Intent intent = new Intent();

								intent.setAction(action);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.cyrevik.sudais.extra.FROM_URI", from);
								intent.putExtra("com.cyrevik.sudais.extra.TO_PATH", into);

								localBroadcastManager.sendBroadcast(intent);
								finishDownload();

								return true;
							}
						}
					}

					// Offline requests fall through to finishDownload and return false.
					if (Connectivity.isConnected()) {

						local.setStatus(from, CacheItem.ItemStatus.QUEUED);

						File file = new File(local.getDirectory());

						file.mkdirs();

						// A new file name is stored for the URL before getPath is read, so TO_PATH
						// below points at that new name.
						String to = local.createFileName(from);

						local.setFileName(from, to);

						Intent dl = new Intent(this, FileDownloader.class);

						dl.putExtra("com.cyrevik.sudais.extra.FROM_URI", from);
						dl.putExtra("com.cyrevik.sudais.extra.TO_PATH", local.getPath(from));
						dl.putExtra("com.cyrevik.sudais.extra.ACCEPT_HEADER", "audio/*");
						dl.putExtra("com.cyrevik.sudais.extra.AUTOPLAY", autoplay);
						// Carries currentFile so the receiver can tell whether the result belongs
						// to the map still selected or must go through the updater.
						dl.putExtra("com.cyrevik.sudais.extra.AUDIO_CACHE_FILENAME", currentFile);
						dl.putExtra("com.cyrevik.sudais.extra.TIMESTAMP", System.currentTimeMillis());

						if (pi != null) {
							dl.putExtra("com.cyrevik.sudais.extra.AUTOPLAY_INTENT", pi);
						}

						// The downloader always gets false here, whatever the caller passed. The
						// caller's overwrite flag only decides whether the already-cached check
						// above runs.
						dl.putExtra("com.cyrevik.sudais.extra.OVERWRITE", false);

						ArrayList<String> forbiddenMimeTypes = new ArrayList<String>();

						forbiddenMimeTypes.add("text/html");
						dl.putStringArrayListExtra("com.cyrevik.sudais.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimeTypes);

						startService(dl);
						// Marked pending only after the downloader is started; the later
						// DOWNLOADING broadcast adds the same URL again with no effect.
						addPendingDownload(from);

						return true;
					}
				}
			}
		}

		finishDownload();

		return false;
	}

	/**
	 * Starts AudioCacheLoader for id unless that same load is already in flight. Results arrive in
	 * AudioCacheLoaderReceiver, which clears loadingFile. pendingFile is cleared when it names
	 * this id, because that deferred load is now under way.
	 */
	final void startLoader(String id) {

		if (id == null) {
			return;
		}

		if (id.length() <= 0) {
			return;
		}

		if (id.equals(loadingFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.cyrevik.sudais.extra.FILENAME", id);
		loadingFile = id;

		startService(intent);

		if (id.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	final void broadcastDeleted(String key, String path) {

		String action = "com.cyrevik.sudais.AudioCache.broadcast.DELETED";
		Intent intent = new Intent();

		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.sudais.extra.FROM_URI", key);
		intent.putExtra("com.cyrevik.sudais.extra.TO_PATH", path);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Pinning is stored as the map's downloaded flag.
	 */
	public final void setItemPinned(String key, boolean pin) {

		AudioCacheMap local = cache;

		if (local != null) {
			local.setDownloaded(key, pin);
		}
	}

	final void broadcastErrorFor(String file, String details) {

		String action = "com.cyrevik.sudais.AudioCache.broadcast.ERROR";
		Intent intent = new Intent();

		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.sudais.extra.ERROR_MESSAGE", details);
		intent.putExtra("com.cyrevik.sudais.extra.FILE", file);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * False when no set exists or when from is null.
	 */
	final boolean isPending(String from) {

		if (pendingDownloads != null) {

			if (from != null) {
				return pendingDownloads.contains(from);
			}
		}

		return false;
	}

	/**
	 * Entry point from the bound interface: no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean downloadItem(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Returns false for no map, a null or empty key, no connection, or a key the map does not list
	 * as cached. Otherwise it returns true straight away, and the outcome arrives later as a
	 * DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String key) {

		final AudioCacheMap map = cache;

		if (map == null) {
			return false;
		}

		if (key == null) {
			return false;
		}

		if (key.length() <= 0) {
			return false;
		}

		boolean connected = Connectivity.isConnected();

		if (!connected) {
			return false;
		}

		if (map.isCached(key)) {
			final String path = map.getPath(key);

			if ((path != null) && (path.length() > 0)) {
				File file = new File(path);

				// A file already gone is treated as deleted at once, with no broadcast.
				if (file.exists()) {
					// Runs after the background delete. On success the item stays in the map but
					// is marked not downloaded and READY.
					FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {

						@Override
						public final void onDeleteComplete(boolean success) {

							if (success) {
								map.setDownloaded(key, false);
								map.setStatus(key, CacheItem.ItemStatus.READY);
								broadcastDeleted(key, path);
							} else {
								String details = getString(R.string.unable_to_delete_file, path);

								broadcastErrorFor(key, details);
							}
						}

					};

					FileDeleteTask dt = new FileDeleteTask(callback);

					dt.execute(path);
				} else {
					map.setDownloaded(key, false);
					map.setStatus(key, CacheItem.ItemStatus.READY);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns CacheItem.empty() when no map is held, so callers get an item instead of null.
	 */
	public final CacheItem getItem(String key) {

		AudioCacheMap local = cache;

		if (local != null) {
			return local.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean hasItem(String key) {

		AudioCacheMap local = cache;

		if (local != null) {
			return local.contains(key);
		}

		return false;
	}

	public final boolean isCached(String key) {

		AudioCacheMap local = cache;

		if (local != null) {
			return local.isCached(key);
		}

		return false;
	}

	/**
	 * Returns an empty string, not null, when no map is held.
	 */
	public final String getCachedPath(String key) {

		AudioCacheMap local = cache;

		if (local != null) {
			return local.getPath(key);
		}

		return "";
	}

	final void broadcastLoaded(String filename) {

		String action = "com.cyrevik.sudais.AudioCache.broadcast.LOADED";
		Intent intent = new Intent();

		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.sudais.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {

		String action = "com.cyrevik.sudais.AudioCache.broadcast.CANCELLED";
		Intent intent = new Intent();

		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyrevik.sudais.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a finished download that belongs to another map to AudioCacheUpdater with the
	 * SET_DOWNLOADED action, naming that map's filename. All extras from the downloader's intent,
	 * including AUTOPLAY and its PendingIntent, are copied first. The three named extras are set
	 * afterwards, so they replace any copied values with the same keys. Replies arrive in
	 * AudioCacheUpdaterReceiver. A null or empty filename, key or path stops the call.
	 */
	private void startUpdater(String filename, String key, String path, Intent from) {

		if (filename != null) {
			if (filename.isEmpty()) {
				return;
			}
		} else {
			return;
		}

		if (key != null) {
			if (key.isEmpty()) {
				return;
			}
		} else {
			return;
		}

		if (path != null) {
			if (path.isEmpty()) {
				return;
			}
		} else {
			return;
		}

		Context context = getApplicationContext();
		String action = "com.cyrevik.sudais.AudioCacheUpdater.action.SET_DOWNLOADED";
		Intent intent = new Intent(action, null, context, AudioCacheUpdater.class);

		if (from != null) {
			Bundle extras = from.getExtras();

			intent.putExtras(extras);
		}

		intent.putExtra("com.cyrevik.sudais.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.cyrevik.sudais.extra.KEY", key);
		intent.putExtra("com.cyrevik.sudais.extra.PATH", path);

		ContextCompat.startForegroundService(this, intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		Connectivity.init(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from API 26 on. This low-importance channel has no lights,
		// vibration or badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A null map, or the shared EMPTY_MAP instance, is replaced by a fresh map.
		if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
			cache = new AudioCacheMap(mapListener);
		}

		cache.statusListener = itemStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.sudais.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.cyrevik.sudais.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyrevik.sudais.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cyrevik.sudais.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.sudais.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.sudais.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.cyrevik.sudais.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.sudais.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Reset on registration so no save is considered in flight.
			savingFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.sudais.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.cyrevik.sudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cyrevik.sudais.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.sudais.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			// Reset on registration so no load is considered in flight.
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.sudais.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("com.cyrevik.sudais.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cyrevik.sudais.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {

		String action = i.getAction();

		if (action.equals("com.cyrevik.sudais.AudioCache.action.START")) {
		}

		else if (action.equals("com.cyrevik.sudais.AudioCache.action.SAVE_CACHE")) {
			String filename = i.getStringExtra("com.cyrevik.sudais.extra.FILENAME");

			if (filename == null) {
				filename = "";
			}

			// An empty name falls back to currentFile. If that is empty too, startSaver ignores
			// the request.
			if (filename.length() == 0) {

				if (currentFile != null) {
					if (currentFile.length() > 0) {
						filename = currentFile;
					}
				}
			}

			// With ONLY_IF_CHANGED, the save is skipped unless a status change is newer than the
			// last save. Without it, the save starts, subject to startSaver's checks.
			boolean onlyIfChanged = i.getBooleanExtra("com.cyrevik.sudais.extra.ONLY_IF_CHANGED", false);

			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(filename);
			}
		}

		else if (action.equals("com.cyrevik.sudais.AudioCache.action.LOAD_CACHE")) {
			String filename = i.getStringExtra("com.cyrevik.sudais.extra.FILENAME");

			if (filename == null) {
				filename = "";
			}

			// An empty name falls back to currentFile. If that is empty too, startLoader ignores
			// the request.
			if (filename.length() == 0) {

				if (currentFile != null) {
					if (currentFile.length() > 0) {
						filename = currentFile;
					}
				}
			}

			startLoader(filename);
		}

		else if (action.equals("com.cyrevik.sudais.AudioCache.action.SET_ITEM")) {
			String fileUrl = i.getStringExtra("com.cyrevik.sudais.extra.FROM_URI");
			String status = i.getStringExtra("com.cyrevik.sudais.extra.STATUS");

			if ((fileUrl != null) && (status != null)) {
				// valueOf throws IllegalArgumentException for a STATUS that names no ItemStatus
				// constant.
				setItemStatus(fileUrl, CacheItem.ItemStatus.valueOf(status));
			}
		}

		else if (action.equals("com.cyrevik.sudais.AudioCache.action.DOWNLOAD")) {
			String fileUrl = i.getStringExtra("com.cyrevik.sudais.extra.FROM_URI");
			boolean overwrite = i.getBooleanExtra("com.cyrevik.sudais.extra.OVERWRITE", false);
			boolean autoplay = i.getBooleanExtra("com.cyrevik.sudais.extra.AUTOPLAY", false);
			PendingIntent pi = i.getParcelableExtra("com.cyrevik.sudais.extra.AUTOPLAY_INTENT");

			download(fileUrl, overwrite, autoplay, pi);
		}

		else if (action.equals("com.cyrevik.sudais.AudioCache.action.DELETE")) {
			String fileUrl = i.getStringExtra("com.cyrevik.sudais.extra.FROM_URI");

			deleteItem(fileUrl);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Applies downloader broadcasts to the current map. A result counts when its cache filename is
	 * currentFile or the current map already holds the URL. A DOWNLOADED result for another
	 * filename is also passed to the updater, even when the current map was updated too.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String filename = intent.getStringExtra("com.cyrevik.sudais.extra.AUDIO_CACHE_FILENAME");

			// A null or different filename means the download was started for another map.
			boolean forCurrent = (filename != null) && filename.equals(currentFile);

			if ("com.cyrevik.sudais.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileUrl = intent.getStringExtra("com.cyrevik.sudais.extra.FROM_URI");

				if (fileUrl != null) {

					if (fileUrl.length() > 0) {

						if (forCurrent || cache.contains(fileUrl)) {
							String path = intent.getStringExtra("com.cyrevik.sudais.extra.TO_PATH");

							cache.setStatus(fileUrl, CacheItem.ItemStatus.DOWNLOADING);
							// Adds the URL to the pending set, so new requests for it are ignored
							// until it finishes.
							addPendingDownload(fileUrl);

							String broadcast = "com.cyrevik.sudais.AudioCache.broadcast.DOWNLOADING";
							Intent bi = new Intent();

							bi.setAction(broadcast);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							bi.putExtra("com.cyrevik.sudais.extra.FROM_URI", fileUrl);
							bi.putExtra("com.cyrevik.sudais.extra.TO_PATH", path);

							localBroadcastManager.sendBroadcast(bi);
						}
					}
				}

			} else if ("com.cyrevik.sudais.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.cyrevik.sudais.extra.FROM_URI");

				if (fileUrl != null) {

					if (fileUrl.length() > 0) {

						if (forCurrent || cache.contains(fileUrl)) {
							String path = intent.getStringExtra("com.cyrevik.sudais.extra.TO_PATH");

							cache.setDownloaded(fileUrl, true);
							cache.setStatus(fileUrl, CacheItem.ItemStatus.DOWNLOADED);

							boolean autoplay = intent.getBooleanExtra("com.cyrevik.sudais.extra.AUTOPLAY", false);

							if (autoplay) {
								PendingIntent pi = intent.getParcelableExtra("com.cyrevik.sudais.extra.AUTOPLAY_INTENT");

								if (pi != null) {
									try {
										// A cancelled PendingIntent is ignored; the download is
										// still reported.
										pi.send();
									} catch (PendingIntent.CanceledException e) {
									}
								}
							}

							// Read before removePendingDownload, after which isPending would be
							// false.
							boolean pending = (forCurrent || isPending(fileUrl));

							removePendingDownload(fileUrl);
							broadcastDownloaded(fileUrl, path);

							if (pending) {
								finishDownload();
							}
						}

						// The updater marks the URL downloaded in the other map. If the current
						// map did not hold the URL, its entry is still pending, and the updater's
						// SAVED reply releases it.
						if (!forCurrent) {
							String originalPath = intent.getStringExtra("com.cyrevik.sudais.extra.TO_PATH");

							startUpdater(filename, fileUrl, originalPath, intent);
						}
					}
				}

			} else if ("com.cyrevik.sudais.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUrl = intent.getStringExtra("com.cyrevik.sudais.extra.FROM_URI");

				if (fileUrl != null) {

					if (fileUrl.length() > 0) {

						if (forCurrent || cache.contains(fileUrl)) {
							long position = intent.getLongExtra("com.cyrevik.sudais.extra.PROGRESS_BYTES", 0);
							long length = intent.getLongExtra("com.cyrevik.sudais.extra.TOTAL_BYTES", 0);
							String path = intent.getStringExtra("com.cyrevik.sudais.extra.TO_PATH");
							String fileName = "";

							if (path != null) {
								fileName = getFileName(path);
							}

							NotificationCompat.Builder builder = getNotificationBuilder();

							builder = builder.setContentText(fileName);
							// Each PROGRESS broadcast updates the shared notification with the
							// file's name and its position out of the total bytes.
							builder = builder.setProgress((int) length, (int) position, false);

							Notification n = builder.build();

							notificationManager.notify(NOTIFICATION_ID, n);
						}
					}
				}

			} else if ("com.cyrevik.sudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.cyrevik.sudais.extra.FROM_URI");

				if (fileUrl != null) {

					if (fileUrl.length() > 0) {

						if (forCurrent || cache.contains(fileUrl)) {
							cache.setStatus(fileUrl, CacheItem.ItemStatus.CANCELLED);

							// Only releases a count for downloads this service was tracking.
							if (forCurrent || isPending(fileUrl)) {
								removePendingDownload(fileUrl);
								finishDownload();
							}
						}
					}
				}

			} else if ("com.cyrevik.sudais.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.cyrevik.sudais.extra.FROM_URI");

				if (fileUrl != null) {

					if (fileUrl.length() > 0) {

						if (forCurrent || cache.contains(fileUrl)) {
							cache.setStatus(fileUrl, CacheItem.ItemStatus.ERROR);

							String details = intent.getStringExtra("com.cyrevik.sudais.extra.ERROR_MESSAGE");

							// Uses the downloader's message when one is present, otherwise the
							// generic error.
							if ((details != null) && (details.length() > 0)) {
								broadcastErrorFor(fileUrl, details);
							} else {
								broadcastError();
							}

							if (forCurrent || isPending(fileUrl)) {
								removePendingDownload(fileUrl);
								finishDownload();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Completes loads started by startLoader. LOADED with MERGE_AND_DELETE merges the named map
	 * through mergeCache. A plain LOADED for currentFile selects the registered map, merging the
	 * current map's items into it. A LOADED for any other name only clears the in-flight guard.
	 * FILE_NOT_FOUND with MERGE_AND_DELETE records the not-found flag. Other failures and
	 * cancellations are reported only for the load in flight.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.cyrevik.sudais.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.sudais.extra.FILENAME");

				if ((filename != null) && (filename.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.sudais.extra.MERGE_AND_DELETE", false);

					if (mergeAndDelete) {

						if (mergeCache(filename)) {

							// Stamping a change makes the next saveIfChanged write the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						selectCache(filename, true);

						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					} else if (filename.equals(loadingFile)) {
						loadingFile = "";
					}
				}

			} else if ("com.cyrevik.sudais.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.sudais.extra.FILENAME");

				if ((filename != null) && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}

			} else if ("com.cyrevik.sudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.sudais.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.sudais.extra.MERGE_AND_DELETE", false);

				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);

				} else if ((filename != null) && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}

			} else if ("com.cyrevik.sudais.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.sudais.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.sudais.extra.MERGE_AND_DELETE", false);

				if (!mergeAndDelete) {

					if ((filename != null) && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}

	}

	/**
	 * Matches saver results against savingFile. Each outcome clears savingFile and then starts any
	 * load deferred in pendingFile. Only SAVED moves lastSaveTime, and it moves it to the start
	 * time that startSaver sent. Changes made while the save ran are therefore still counted as
	 * unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.cyrevik.sudais.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.sudais.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFile)) {
					// A missing TIMESTAMP gives 0, so any earlier change still counts as unsaved.
					lastSaveTime = intent.getLongExtra("com.cyrevik.sudais.extra.TIMESTAMP", 0);

					String broadcast = "com.cyrevik.sudais.AudioCache.broadcast.SAVED";
					Intent bi = new Intent();

					bi.setAction(broadcast);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.cyrevik.sudais.extra.FILENAME", filename);

					localBroadcastManager.sendBroadcast(bi);
					savingFile = "";

					if (pendingFile != null) {
						if (pendingFile.length() > 0) {
							startLoader(pendingFile);
							pendingFile = "";
						}
					}
				}

			} else if ("com.cyrevik.sudais.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.sudais.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if (pendingFile != null) {
						if (pendingFile.length() > 0) {
							startLoader(pendingFile);
							pendingFile = "";
						}
					}
				}

			} else if ("com.cyrevik.sudais.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyrevik.sudais.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (pendingFile != null) {
						if (pendingFile.length() > 0) {
							startLoader(pendingFile);
							pendingFile = "";
						}
					}
				}
			}
		}

	}

	/**
	 * Completes downloads handed to startUpdater. SAVED runs the autoplay intent copied from the
	 * downloader and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR release the pending entry
	 * and a download count only when the URL is still pending, which happens when the current map
	 * did not hold it.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.cyrevik.sudais.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.cyrevik.sudais.extra.KEY");

				if ((fileUrl != null) && (fileUrl.length() > 0)) {
					String path = intent.getStringExtra("com.cyrevik.sudais.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.cyrevik.sudais.extra.AUTOPLAY", false);

					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra("com.cyrevik.sudais.extra.AUTOPLAY_INTENT");

						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					boolean pending = isPending(fileUrl);

					if (pending) {
						removePendingDownload(fileUrl);
						broadcastDownloaded(fileUrl, path);
						finishDownload();
					} else {
						broadcastDownloaded(fileUrl, path);
					}
				}

			} else if ("com.cyrevik.sudais.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.cyrevik.sudais.extra.KEY");

				if ((fileUrl != null) && (fileUrl.length() > 0) && isPending(fileUrl)) {
					removePendingDownload(fileUrl);
					finishDownload();
				}

			} else if ("com.cyrevik.sudais.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.cyrevik.sudais.extra.KEY");

				if ((fileUrl != null) && (fileUrl.length() > 0) && isPending(fileUrl)) {
					removePendingDownload(fileUrl);
					finishDownload();
				}
			}
		}

	}

}
