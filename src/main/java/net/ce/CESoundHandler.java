/*
 * Loads and caches UI sounds by name and offers global stop and dispose. CESound scales its volume
 * linearly with its 3D distance from the shared auditor, limited by masterVolume. Short sounds are
 * throttled so that they repeat at most once every FLOOD_DELAY. Emitting sources instead loop a
 * Music stream while they are audible and pause it when they are out of range. A static buffer
 * also holds four seconds of mono audio for record and play.
 */
package net.ce;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;

import net.ce.gfx.Anim3D;
import net.ce.gfx.Obj3D;

public class CESoundHandler {

    /**
     * In milliseconds; a play request within 200 ms of the last accepted one is dropped.
     */
    private static final short FLOOD_DELAY = 200;
    protected static Obj3D auditor;
    static Music lastEmitted;

    private static final int samples = 11025;
    private final static int seconds = 4;

    /**
     * No-op source that can be used wherever a SoundSrc is required but nothing should be heard.
     */
    public final static SoundSrc quiet = new SoundSrc() {
        @Override
        public void emmits(Obj3D source) {
        }
        @Override
        public void dispose() {
        }
        @Override
        public void stop() {
        }
    };
    public static float masterVolume =1;
    /**
     * 11025 samples times 4 seconds gives 44100 shorts, or four seconds of mono audio at 11025 Hz.
     */
    private static final short[] data = new short[samples * (short)seconds]; // 4 seconds worth of mono samples

    private final HashMap<String, CESound> sounds = new HashMap<>(40);

    /**
     * Repeated loads of one name return the same cached instance, and only the first load reads
     * the file, as a UI file with the .mp3 suffix.
     */
    public final CESound load(String name) {
        CESound ceSnd = sounds.get(name);
        if (ceSnd == null) {
            Sound snd = Gdx.audio.newSound(GUI.getUIFileHandler(name, CE.AssetType.SOUND));
            ceSnd= new CESound(snd);
            sounds.put(name, ceSnd);
        }
        return ceSnd;
    }

    /**
     * Only the Sound of each cached entry is disposed, and the cache is cleared, so a later load
     * creates a new instance.
     */
    public final void disposeAll() {
        for (CESound ceSnd : sounds.values()) {
            ceSnd.snd.dispose();
        }
        sounds.clear();
    }

    public final void stopAll() {
        for (CESound ceSnd : sounds.values()) {
            ceSnd.snd.stop();
        }
    }

    public static void setAuditor(Anim3D anim) {
        auditor = anim;
    }

    public static void record() {
        // The buffer is filled in full from a mono recorder at the same sample rate that play
        // uses.
        AudioRecorder recorder = Gdx.audio.newAudioRecorder(samples, true);
        recorder.read(data, 0, data.length);
        recorder.dispose();
    }

    public static void play() {
        AudioDevice player = Gdx.audio.newAudioDevice(samples, true);
        player.writeSamples(data, 0, data.length);
        player.dispose();
    }

    /**
     * The shared looping music is stopped and disposed only while it is playing, and the reference
     * is then dropped.
     */
    public static void stopLastEmitted() {
        try {
            if (lastEmitted!=null && lastEmitted.isPlaying()) {
                lastEmitted.stop();
                lastEmitted.dispose();
                lastEmitted = null;
            }
        } catch (NullPointerException npe) {
            lastEmitted = null;
        }
    }

    public interface SoundSrc {
        public void dispose();
        public void emmits(Obj3D source);

        void stop();
    }

    public static class CESound implements SoundSrc {
        /**
         * Distance at which the volume falls to zero.
         */
        float r=35;
        Sound snd;
        long lastPlayed;
        Music music;
        String name;

        public CESound(Sound snd) {
            this.snd = snd;
        }

        public CESound(Sound snd, float r) {
            this.r = r;
            this.snd = snd;
        }

        /**
         * Creates an emitting source whose music is loaded by name on its first audible emmits
         * call; no Sound is set.
         */
        public CESound(String name, float r) {
            this.r = r;
            this.name = name;
        }

        public void play() {
            playNoFlood(masterVolume);
        }

        public void playFromSource(Obj3D src) {
            playNoFlood(getVolFrom(src));
        }

        public float getVolFrom(Obj3D src) {
            float d = src.get3DDistance(auditor);
            // With r = 35 and a distance of 7 this gives 1 - 0.2 = 0.8 times masterVolume, and any
            // distance of 35 or more gives 0.
            float v = Math.max(0, 1-(d/r))*masterVolume;
            return v;
        }

        private void playNoFlood(float volume) {
            long t = System.currentTimeMillis();
            // lastPlayed starts at 0, so the first call always plays.
            if (t-lastPlayed> FLOOD_DELAY) {
                lastPlayed = t;
                snd.play(volume);
            }
        }

        @Override
        public void stop() {
            try {
                if (snd!=null)
                    snd.stop();
            } catch (NullPointerException ne) {
                //todo delete null sound
            }
            try {
                if (music!=null)
                    music.stop();
            } catch (NullPointerException ne) {
                //todo delete null sound
            }
        }

        @Override
        public void dispose() {
            try {
                if (snd!=null)
                    snd.dispose();
            } catch (NullPointerException ne) {
                //todo delete null sound
            }
            try {
                if (music!=null)
                    music.dispose();
            } catch (NullPointerException ne) {
                //todo delete null sound
            }
        }

        /**
         * Here lastPlayed is a flag: 0 means the music is not playing, and 1 means it was started.
         */
        @Override
        public void emmits(Obj3D source) {
            float v = getVolFrom(source);
            // Below a volume of 0.05 the source counts as out of range.
            if (v>0.05f) {
                if (lastPlayed==0) {
                    if (music==null) {
                        // The Music is created once and reused across pause and resume.
                        music = Gdx.audio.newMusic(GUI.getUIFileHandler(name, CE.AssetType.SOUND));
                    }
                    music.setLooping(true);
                    music.play();
                    // The shared reference lets stopLastEmitted stop this stream later.
                    lastEmitted = music;
                    lastPlayed=1;
                }
                try {
                    music.setVolume(v);
                } catch (NullPointerException e) {
                    //todo delete null sound
                }
            } else {
                if (music!=null) {
                    try {
                        music.pause();
                    } catch (NullPointerException e) {
                        System.out.println("o");
                        music = null;
                        lastEmitted = null;
                    }
                }
                // Resetting the flag makes the next audible call start playback again.
                lastPlayed=0;
            }
        }

        /**
         * Plays at once at master volume, ignoring the throttle and leaving lastPlayed unchanged.
         */
        public void playFlood() {
            snd.play(masterVolume);
        }
    }
}
