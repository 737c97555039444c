/*
 * Stand-in for the phone's sound system: a SoundPool decodes each sound the app loads and then, as
 * Android does once it is ready, tells the pool's load listener (on the main thread, so a listener
 * set just after load() still hears it). It counts what is played, by raw resource:
 * Sound.plays(R.raw.pulse). A new Phone clears the count (Sound.reset).
 */
package com.CysaRen.cysaren.stubs;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.HashMap;
import java.util.Map;

@Implements(SoundPool.class)
public class Sound extends ShadowSoundPool {
    private static final Map<Integer, Integer> plays = new HashMap<>();
    private final SparseIntArray resOf = new SparseIntArray();

    public static synchronized int plays(int resId) {
        return plays.getOrDefault(resId, 0);
    }

    public static synchronized void reset() {
        plays.clear();
    }

    @Implementation
    @Override
    protected int load(Context context, int resId, int priority) {
        int id = super.load(context, resId, priority);
        resOf.put(id, resId);
        new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
        return id;
    }

    @Override
    protected int _play(int soundID, float left, float right, int priority, int loop, float rate) {
        synchronized (Sound.class) {
            plays.merge(resOf.get(soundID), 1, Integer::sum);
        }
        return super._play(soundID, left, right, priority, loop, rate);
    }
}
