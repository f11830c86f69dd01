package net.brinovan.stacks.central.android.player;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the player plug-in that the loader downloads and starts (LoaderCore.DEFAULT_PLAYER_CLASS).
 * It has only the members ReflectedDsPlayer calls, and prints and keeps what it is given.
 */
public class Player {

	/** Everything any player was given, in order, for whoever hosts the loader. */
	public static final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());

	public void start(Context context) {
		print("start " + context.getClass().getSimpleName());
		received.add(context);
	}

	public void setLoaderData(Map<String, String> loaderData) {
		print("setLoaderData " + loaderData);
		received.add(loaderData);
	}

	public void setNewIntent(Intent intent) {
		print("setNewIntent " + intent);
		received.add(intent);
	}

	private static void print(String message) {
		System.out.println("[player] " + message);
	}
}
