package com.cyrevik.sudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the cache file FILENAME into a new map off the main thread, registers it with
 * AudioCacheService.registerCache and answers LOADED; FILE_NOT_FOUND for a missing file, or at
 * once for a MERGE_AND_DELETE source already flagged as not found; ERROR for an unreadable file.
 * Each answer carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra("com.cyrevik.sudais.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.cyrevik.sudais.extra.MERGE_AND_DELETE", false);
		AudioCacheMap map = new AudioCacheMap(null);
		String action;

		if ((mergeAndDelete && AudioCacheService.wasNotFound(this, filename)) || !getFileStreamPath(filename).exists()) {
			action = "com.cyrevik.sudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else if (map.load(this, filename)) {
			AudioCacheService.registerCache(filename, map);
			action = "com.cyrevik.sudais.AudioCacheLoader.broadcast.LOADED";
		} else {
			action = "com.cyrevik.sudais.AudioCacheLoader.broadcast.ERROR";
		}

		Intent reply = FileDownloader.reply(intent, action);

		reply.putExtra("com.cyrevik.sudais.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

}
