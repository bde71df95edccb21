/*
 * Builds a SoundPool for game sonification and loads three raw sounds when it is constructed,
 * wrapping each returned ID in a SoundClip. Callers pick a clip from getSounds by index and pass
 * it to play.
 */
package app.core.util;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

import ru.brivoRio.R;

/**
 * Plays the quiz sounds: [0] correct answer, [1] next question, [2] wrong answer.
 */
public class SoundPlayer {

    private final SoundPool soundPool;
    private final List<SoundClip> sounds = new ArrayList<>();

    public SoundPlayer(Activity activity) {
        // No more than two of these sounds play at the same time.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // The order of these adds fixes the indexes that the class comment lists. Loading is
        // asynchronous, so a play right after construction may stay silent.
        sounds.add(new SoundClip(soundPool.load(activity, R.raw.sound_correct, 1)));
        sounds.add(new SoundClip(soundPool.load(activity, R.raw.sound_next, 1)));
        sounds.add(new SoundClip(soundPool.load(activity, R.raw.sound_wrong, 1)));
    }

    public List<SoundClip> getSounds() {
        return sounds;
    }

    public void play(SoundClip clip) {
        // Full volume on both channels, priority 1, no looping, normal speed.
        soundPool.play(clip.getSoundId(), 1f, 1f, 1, 0, 1f);
    }
}
