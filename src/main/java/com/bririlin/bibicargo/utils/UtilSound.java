/*
 * Holds one SoundPool for the whole process that loads the tip sound once and plays sounds by id.
 * play does nothing until initSoundPool has run.
 */
package com.bririlin.bibicargo.utils;

import android.content.Context;
import android.media.SoundPool;

import com.bririlin.bibicargo.bibi.R;

public class UtilSound {

    private static SoundPool soundPool;

    /**
     * Loads the tip sound once; it gets the sound id 1.
     */
    public static void initSoundPool(Context context) {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(1).build();
            // The application context is used so that the static pool keeps no screen alive.
            soundPool.load(context.getApplicationContext(), R.raw.tip, 1);
        }
    }

    public static void play(int soundId) {
        if (soundPool != null) {
            soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
        }
    }
}
