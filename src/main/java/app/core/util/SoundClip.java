/*
 * Wraps the ID that SoundPool.load returned, which SoundPlayer.play passes back.
 */
package app.core.util;

/**
 * One sound loaded into a SoundPlayer.
 */
public class SoundClip {

    private final int soundId;

    public SoundClip(int soundId) {
        this.soundId = soundId;
    }

    public int getSoundId() {
        return soundId;
    }
}
