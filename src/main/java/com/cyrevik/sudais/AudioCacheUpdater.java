package com.cyrevik.sudais;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file as read from disk) and saves that file. Answers SAVED or ERROR
 * with its intent's extras. It goes to the foreground as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra("com.cyrevik.sudais.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cyrevik.sudais.extra.KEY");
		String path = intent.getStringExtra("com.cyrevik.sudais.extra.PATH");
		AudioCacheMap map = AudioCacheService.getCache(filename);

		if (map == null) {
			map = new AudioCacheMap(null);
			map.load(this, filename);
		}

		map.setFileName(key, new File(path).getName());
		map.setDownloaded(key, true);

		String action = map.save(this, filename) ? "com.cyrevik.sudais.AudioCacheUpdater.broadcast.SAVED"
				: "com.cyrevik.sudais.AudioCacheUpdater.broadcast.ERROR";

		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
	}

}
