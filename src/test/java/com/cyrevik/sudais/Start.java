package com.cyrevik.sudais;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TreeSet;

/**
 * The start: AudioCacheService under Robolectric, with Host doing Android's part. It sends the
 * intents given in the system property "intents", separated by ';', each an action of
 * AudioCache.action.* followed by NAME=VALUE extras (com.cyrevik.sudais.extra.NAME; true and false
 * are booleans), and prints every AudioCache broadcast that follows each one.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();

		for (String spec : System.getProperty("intents", "START").split(";")) {
			String[] words = spec.trim().split("\\s+");
			Intent intent = Host.action(words[0]);

			for (int k = 1; k < words.length; k++) {
				String[] pair = words[k].split("=", 2);

				if (pair[1].equals("true") || pair[1].equals("false")) {
					intent.putExtra(Host.EXTRA + pair[0], Boolean.parseBoolean(pair[1]));
				} else {
					intent.putExtra(Host.EXTRA + pair[0], pair[1]);
				}
			}

			System.out.println("> " + spec.trim());

			int seen = host.broadcasts.size();

			host.send(intent);

			List<Intent> answers = host.broadcasts.subList(seen, host.broadcasts.size());

			for (Intent b : answers) {
				StringBuilder line = new StringBuilder(Host.shortName(b.getAction()));

				for (String key : new TreeSet<>(b.getExtras().keySet())) {
					line.append(' ').append(Host.shortName(key)).append('=').append(b.getExtras().get(key));
				}

				System.out.println("  " + line);
			}
		}
	}

}
