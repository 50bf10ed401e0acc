package com.cyrevik.sudais;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory, off the main thread, and answers SAVED, or ERROR when there is no map or the write
 * fails. Started with startForegroundService, so it goes to the foreground as it is created.
 */
public class AudioCacheSaver extends IntentService {

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {

		super.onCreate();

		NotificationCompat.Builder ncb = new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID);
		Notification n = ncb.setSmallIcon(android.R.drawable.stat_notify_sync).build();

		startForeground(NOTIFICATION_ID, n);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra("com.cyrevik.sudais.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		boolean saved = (map != null) && map.save(this, filename);
		String action = saved ? "com.cyrevik.sudais.AudioCacheSaver.broadcast.SAVED"
				: "com.cyrevik.sudais.AudioCacheSaver.broadcast.ERROR";

		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
	}

}
