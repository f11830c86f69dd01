package net.brinovan.stacks.central.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;

import net.brinovan.stacks.central.client.loader.DsPlayerAbstraction;

/**
 * Wraps a player object and calls its methods by name through reflection. Every failure is logged
 * and swallowed, never thrown.
 */
public class ReflectedDsPlayer implements DsPlayerAbstraction {
    private Class<?> clazz;
    private Object rawPlayer;

    public ReflectedDsPlayer(Class<?> clazz, Object rawPlayer) {
        this.clazz = clazz;
        this.rawPlayer = rawPlayer;
    }

    public void start(Context context) {
        try {
            // Prefers start(Context). For players that only declare start(Activity), the same
            // context is passed, so it must really be an Activity or invoke throws.
            try {
                Method start = clazz.getMethod("start", Context.class);
                start.invoke(rawPlayer, context);
            } catch (NoSuchMethodException e) {
                // fall back to the Activity signature
                Method start = clazz.getMethod("start", Activity.class);
                start.invoke(rawPlayer, context);
            }
        } catch (Throwable th) {
            Log.e("ReflectedDsPlayer", "Failed to start player", th);
        }
    }

    @Override
    public void setLoaderData(Map<String, String> loaderData) {
        try {
            // getMethod finds only public methods, so the player's setLoaderData(Map) must be
            // public.
            Method method = clazz.getMethod("setLoaderData", Map.class);
            method.invoke(rawPlayer, loaderData);
        } catch (Throwable th) {
            Log.e("ReflectedDsPlayer", "Failed to send data to player", th);
        }
    }

    public void setNewIntent(Intent intent) {
        try {
            Method method = clazz.getMethod("setNewIntent", Intent.class);
            method.invoke(rawPlayer, intent);
        } catch (Throwable th) {
            Log.e("ReflectedDsPlayer", "Failed to send intent to player", th);
        }
    }
}
