/*
 * Plays background MIDI tracks through one shared MMAPI Player that the singleton keeps between
 * calls. playTrack and playBackground both go through stopPlayer before building a new player. The
 * new player is realized, prefetched, given the static volume and started only when the host
 * canvas is not paused. currentTrack records what is loaded, so asking for the same track again
 * reuses the player instead of rebuilding it. Config.musicOn is set when a track is requested and
 * cleared on stop unless Config.musicLocked is set.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private MainCanvas host = null;
    private static MusicPlayer instance = null;
    /**
     * -99 means no track yet. Passed to playTrack, it selects track 0, or track 1 when host.inCity is
     * false.
     */
    static byte currentTrack = -99;
    /**
     * Passed straight to VolumeControl.setLevel, whose range is 0 to 100; setVolume clamps to that
     * range.
     */
    static int volume = 10;
    Player player = null;
    private VolumeControl volumeControl;

    /**
     * The canvas given on the first call is kept for good; later arguments are ignored once the
     * instance exists.
     */
    public static MusicPlayer getInstance(MainCanvas canvas) {
        if (instance == null) {
            instance = new MusicPlayer(canvas);
        }
        return instance;
    }

    public static void setVolume(int volume) {
        MusicPlayer.volume = volume;
        // Clamps to 0..100: -5 stores 0 and 150 stores 100.
        if (volume < 0) {
            MusicPlayer.volume = 0;
            return;
        }
        if (MusicPlayer.volume > 100) {
            MusicPlayer.volume = 100;
        }
    }

    public final void playTrack(byte track, int loops) {
        if (track == -99) {
            track = 0;
            if (!host.inCity) {
                track = 1;
            }
        }
        // Track -1 stops playback but keeps the player and currentTrack, so a later request for
        // the same track restarts it without reloading.
        if (track == -1) {
            if (player != null) {
                try {
                    // stop is called only while music is flagged on. Clearing the flag is skipped
                    // when music is locked, so the stop does not change that setting.
                    if (Config.musicOn) {
                        player.stop();
                        if (!Config.musicLocked) {
                            Config.musicOn = false;
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        } else {
            if (!Config.musicOn) {
                Config.musicOn = true;
            }
            // A different track, or one whose player could not be built, closes the old player
            // first. A repeat of the current track only reapplies the volume and restarts playback.
            if (MusicPlayer.currentTrack != track || player == null) {
                stopPlayer();
                MusicPlayer.currentTrack = track;
                String path = "";
                // Tracks 0 to 2 map to the three bundled MIDI files.
                switch (track) {
                    case 0:
                        path = "/1.mid";
                        break;
                    case 1:
                        path = "/2.mid";
                        break;
                    case 2:
                        path = "/3.mid";
                        break;
                }
                InputStream stream = null;
                try {
                    // The stream is kept in a local so it can be closed on both the success and
                    // the failure path.
                    player = Manager.createPlayer(stream = host.midlet.getClass().getResourceAsStream(path), "audio/midi");
                    player.setLoopCount(loops);
                    player.realize();
                    player.prefetch();
                    volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                    // While the host is paused the player is prepared but not started; a later
                    // call for the same track starts it through the branch below.
                    if (!host.paused) {
                        player.start();
                    }
                    // The stream is closed only after prefetch, since the player reads the MIDI
                    // data during realize and prefetch.
                    stream.close();
                } catch (Exception e) {
                    try {
                        // Closing can fail, including when the stream is still null because the
                        // resource lookup failed, so this error is swallowed as well.
                        stream.close();
                    } catch (Exception e2) {
                    }
                    return;
                }
            } else if (player != null) {
                try {
                    volumeControl.setLevel(volume);
                    if (!host.paused) {
                        player.start();
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * mode and loops are ignored. The background always loops indefinitely (-1) and is chosen only
     * by host.inCity.
     */
    public final void playBackground(byte mode, int loops) {
        int index = 0;
        if (!host.inCity) {
            index = 1;
        }
        stopPlayer();
        // currentTrack is updated so a following playTrack for the same track reuses this player
        // rather than reloading the file.
        currentTrack = (byte) index;
        String path;
        switch (index) {
            case 0:
                path = "/1.mid";
                break;
            default:
                path = "/2.mid";
                break;
        }
        InputStream stream = null;
        try {
            player = Manager.createPlayer(stream = host.midlet.getClass().getResourceAsStream(path), "audio/midi");
            player.setLoopCount(-1);
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            if (!host.paused) {
                player.start();
            }
            stream.close();
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception e2) {
            }
            return;
        }
    }

    private MusicPlayer(MainCanvas canvas) {
        host = canvas;
    }

    private void stopPlayer() {
        // The player is stopped before it is closed. Setting it to null makes the next playTrack
        // build a new one.
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception e) {
                return;
            }
        }
    }
}
