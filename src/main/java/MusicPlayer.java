import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource at a time on its own thread. Callers only set musicId, and the loop
 * picks it up within about 30 ms.
 */
public final class MusicPlayer implements Runnable {
    /** Volume level (0..100) */
    public int volume = 100;

    private VolumeControl volumeControl = null;
    private Player player = null;
    /** Currently requested music id (-1 = none) */
    public volatile int musicId = -1;
    public Thread thread;
    /** Loop count (-1 = loop forever) */
    public int loopCount = 0;

    public MusicPlayer() {
        // The polling thread starts with the object and never exits.
        this.thread = new Thread(this);
        this.thread.start();
    }

    // Background music thread loop
    public final void run() {
        while (true) {
            // Any previous player is closed before a new one is built.
            if (this.musicId >= 0) {
                // The request is taken and cleared with the stop in one step, so one made meanwhile
                // waits for the next pass, and a bad id is not retried on every pass.
                int id, loops;
                synchronized (this) {
                    id = this.musicId;
                    loops = this.loopCount;
                    this.stopMusic();
                    this.musicId = -1;
                }
                try {
                    this.player = Manager
                            .createPlayer(
                                    this.getClass()
                                            .getResourceAsStream("/res/" + id + ".mid"),
                                    "audio/midi");
                    this.player.realize();
                    this.player.prefetch();
                    this.volumeControl = (VolumeControl) this.player
                            .getControl("VolumeControl");
                    this.volumeControl.setLevel(this.volume);
                    this.player.setLoopCount(loops);
                } catch (Exception e) {
                }

                // Start runs in its own try so a setup failure does not skip it. If creation
                // failed, player is null and the resulting exception is swallowed.
                try {
                    this.player.start();
                } catch (Exception e) {
                }
            }

            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }
        }
    }

    /** Starts looping playback */
    public final synchronized void playMusic(int musicId) {
        // Negative ids are ignored, and this overload loops forever.
        if (musicId >= 0) {
            this.musicId = musicId;
            this.loopCount = -1;
        }
    }

    public final synchronized void playMusic(int musicId, int loopCount) {
        if (musicId >= 0) {
            this.musicId = musicId;
            this.loopCount = loopCount;
        }
    }

    /** Silences and frees the player */
    public final void stopMusic() {
        // Does nothing before any player exists, which also leaves a pending request untouched.
        if (this.player == null) {
            return;
        }

        try {
            this.player.close();
            // The reference is dropped only when close succeeds.
            this.player = null;
        } catch (Exception e) {
        }

        this.musicId = -1;
        this.loopCount = 0;
    }
}
