/*
 * Builds one named service through ServiceHost, optionally hands it a stub playlist through its
 * static setter, then parses each ';'-separated intent and delivers it in order. Every broadcast
 * the app sent, including those from services it started, is printed afterwards. For playlist
 * managers the resulting current playlist is printed as well.
 */
package zennolor.music.classic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs one of the app's services in Robolectric, as Android runs it
 * for am startservice, on the intents given, and prints what the app broadcast. It asserts
 * nothing, so the test run leaves it out.
 *
 * -Dservice=NAME      simple class name of a service in the manifest
 * -Dintents='ACTION [--es|--ei|--el|--ez KEY VALUE]... ; ACTION ...'   (--ei takes @array/NAME too)
 * -Dstub='ID|NAME'    a stub Playlist handed to a playlist manager first
 */
@RunWith(RobolectricTestRunner.class)
public class RunService {
	@Test
	public void run() throws Exception {
		ServiceHost host = new ServiceHost();
		// Without the service property, the class name ends in "null" and Class.forName throws
		// ClassNotFoundException.
		Class<? extends Service> type = Class.forName("zennolor.music.classic." + System.getProperty("service"))
				.asSubclass(Service.class);
		Service service = host.service(type);
		String stub = System.getProperty("stub", "");
		if (!stub.isEmpty()) {
			// The limit of 2 splits only at the first '|': "classics|Classics" gives id "classics"
			// and name "Classics". A value with no '|' leaves parts with one element, and parts[1]
			// throws.
			String[] parts = stub.split("\\|", 2);
			playlistMethod(type, void.class, Playlist.class).invoke(null, new Playlist(parts[0], parts[1]));
		}
		for (String text : System.getProperty("intents", "").split(";")) {
			String[] words = text.trim().split("\\s+");
			// An empty segment, such as after a trailing ';', splits to a single empty word and is
			// skipped.
			if (words[0].isEmpty())
				continue;
			Intent intent = new Intent(words[0]);
			// Options are read as flag, key, value triples. For example, "SAVE --es K V" has four
			// words, so i=1 reads words 2 and 3, and i=4 ends the loop.
			for (int i = 1; i + 2 < words.length + 1; i += 3) {
				String key = words[i + 1], value = words[i + 2];
				if (words[i].equals("--es"))
					intent.putExtra(key, value);
				else if (words[i].equals("--ei"))
					intent.putExtra(key, value.startsWith("@array/")
							? service.getResources().getIdentifier(value.substring(7), "array", service.getPackageName())
							: Integer.parseInt(value));
				else if (words[i].equals("--el"))
					intent.putExtra(key, Long.parseLong(value));
				else if (words[i].equals("--ez"))
					intent.putExtra(key, Boolean.parseBoolean(value));
				else
					throw new IllegalArgumentException("unknown option " + words[i]);
			}
			// Each intent is fully handled, worker and started services included, before the next
			// is parsed.
			host.deliver(service, intent);
		}
		for (Intent broadcast : shadowOf(ServiceHost.app()).getBroadcastIntents()) {
			StringBuilder line = new StringBuilder("broadcast ").append(broadcast.getAction());
			Bundle extras = broadcast.getExtras();
			if (extras != null)
				for (String key : new TreeSet<String>(extras.keySet()))
					line.append(' ').append(key).append('=').append(extras.get(key));
			System.out.println(line);
		}
		// Only classes named ..._PlaylistManager are expected to have the static getter; other
		// services print broadcasts only.
		if (type.getSimpleName().endsWith("_PlaylistManager")) {
			Playlist playlist = (Playlist) playlistMethod(type, Playlist.class).invoke(null);
			System.out.println(playlist == null ? "playlist: none"
					: "playlist: id=" + playlist.getId() + " name=" + playlist.getName());
			for (int i = 0; playlist != null && i < playlist.getTracks().size(); i++)
				System.out.println("track " + (i + 1) + ": " + playlist.getTracks().get(i).file + " | "
						+ playlist.getTracks().get(i).title);
		}
	}

	/**
	 * A manager's static current-playlist getter or setter, whichever name its family gives it.
	 */
	private static Method playlistMethod(Class<?> type, Class<?> returns, Class<?>... parameters) {
		// Matches on static modifier, exact return type and exact parameter types, and returns the
		// first declared match.
		for (Method method : type.getDeclaredMethods())
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& Arrays.equals(method.getParameterTypes(), parameters))
				return method;
		// Reached, for example, when a stub is given for a service that has no Playlist setter.
		throw new IllegalArgumentException(type.getSimpleName() + " holds no playlist");
	}
}
