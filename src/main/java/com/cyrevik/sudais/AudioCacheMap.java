package com.cyrevik.sudais;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a map from an audio URL to its CacheItem, whose files lie in one directory.
 * It is kept as a JSON file in the app's files directory, one object per URL. Concurrent, as the
 * saver, loader and updater read and write it off the main thread.
 */
public class AudioCacheMap {

	public interface DeleteResultListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	DeleteResultListener deleteListener;
	CacheOperations.StatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteResultListener listener) {
		deleteListener = listener;
	}

	/**
	 * The other map's entries replace this map's entries for the same URLs.
	 */
	void mergeFrom(AudioCacheMap other) {
		items.putAll(other.items);
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);

		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}

		return item;
	}

	void setStatus(String key, CacheItem.ItemStatus state) {
		item(key).status = state;

		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	void setFileName(String key, String name) {
		item(key).fileName = name;
	}

	/**
	 * Clearing the flag of an item whose file exists deletes that file off the main thread and
	 * reports the result to deleteListener.
	 */
	void setDownloaded(final String key, boolean downloaded) {
		item(key).downloaded = downloaded;

		final String path = getPath(key);

		if (!downloaded && (path.length() > 0) && new File(path).exists()) {
			FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

				@Override
				public final void onDeleteComplete(boolean success) {
					if (deleteListener != null) {
						deleteListener.onDeleteResult(key, path, success);
					}
				}

			});

			t.execute(path);
		}
	}

	boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	String getPath(String key) {
		String name = getItem(key).fileName;

		if ((name == null) || (name.length() == 0)) {
			return "";
		}

		return new File(getDirectory(), name).getPath();
	}

	String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
	}

	/**
	 * The URL's last path segment, numbered before its extension ("a-1.mp3") until no file in the
	 * directory has that name.
	 */
	String createFileName(String url) {
		String name = Uri.parse(url).getLastPathSegment();

		if ((name == null) || (name.length() == 0)) {
			name = "audio";
		}

		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String candidate = name;

		for (int n = 1; new File(getDirectory(), candidate).exists(); n++) {
			candidate = base + "-" + n + extension;
		}

		return candidate;
	}

	CacheItem getItem(String key) {
		CacheItem item = items.get(key);

		return (item != null) ? item : CacheItem.empty();
	}

	boolean contains(String key) {
		return items.containsKey(key);
	}

	boolean save(Context context, String filename) {

		try {
			JSONObject json = new JSONObject();

			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				JSONObject o = new JSONObject();

				o.put("file", item.fileName);
				o.put("status", item.status.name());
				o.put("progress", item.progress);
				o.put("downloaded", item.downloaded);
				json.put(e.getKey(), o);
			}

			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}

			return true;
		} catch (IOException | JSONException e) {
			return false;
		}
	}

	boolean load(Context context, String filename) {

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);

			try {
				byte[] buffer = new byte[8192];
				int n;

				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}

			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> keys = json.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject o = json.getJSONObject(key);
				CacheItem item = CacheItem.empty();

				item.fileName = o.getString("file");
				item.status = CacheItem.ItemStatus.valueOf(o.getString("status"));
				item.progress = o.getInt("progress");
				item.downloaded = o.getBoolean("downloaded");
				items.put(key, item);
			}

			return true;
		} catch (IOException | JSONException | IllegalArgumentException e) {
			return false;
		}
	}

}
