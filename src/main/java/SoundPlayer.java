/*
 * Plays sounds and vibrations for the game through the MMAPI. Preloaded players are kept in a
 * hashtable keyed by resource id. At most one player runs at a time: play does nothing while
 * currentPlayer is set. That field is cleared by stop, or by playerUpdate when the player stops,
 * ends or fails. The same static listener instance is attached to every player, so playerUpdate
 * can tell cached players, which it only deallocates, from one-off players, which it closes.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

	public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * The one sound now playing, or null. play refuses to start another while this is set.
     */
    private static Player currentPlayer = null;
    private static Hashtable cache = null;
    private static SoundPlayer instance = new SoundPlayer();

    private SoundPlayer() {
    }

    public static void setSoundEnabled(boolean enabled) {
        SoundPlayer.soundEnabled = enabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        SoundPlayer.vibrationEnabled = enabled;
    }

    /**
     * Resource id 0 is ignored. The resource is evicted from ResourceCache once a player has been
     * tried, even when creating it failed.
     */
    public static void preload(int resId) {
        if (resId != 0) {
            if (cache == null) {
                cache = new Hashtable();
            }
            Integer key = new Integer(resId);
            Player player = (Player) cache.get(key);
            if (player == null) {
                player = createPlayer(resId);
                if (player != null) {
                    cache.put(key, player);
                }
                ResourceCache.evict(resId);
            }
        }
    }

    private static Player createPlayer(int resId) {
        String mediaType;
        int typeMask = ResourceCache.getTypeMask(resId);
        // Two specific type masks select MIDI or MPEG content. Any other resource is handed to the
        // player as WAV.
        if (typeMask == 184549376) {
            mediaType = "audio/midi";
        } else if (typeMask == 167772160) {
            mediaType = "audio/mpeg";
        } else {
            mediaType = "audio/x-wav";
        }
        Player player = null;
        try {
            InputStream is = ResourceCache.openStream(resId);
            player = Manager.createPlayer(is, mediaType);
            // Registering the shared listener lets playerUpdate clear currentPlayer and free the
            // player when playback ends.
            player.addPlayerListener(instance);
        } catch (Exception e) {
        }
        return player;
    }

    // mode 0 loops forever, 1 plays once, other values set the loop count
    public static void play(int resId, int mode) {
        if (soundEnabled && resId != 0) {
            if (currentPlayer != null) {
                return;
            }
            Player player = null;
            if (cache != null) {
                Integer key = new Integer(resId);
                player = (Player) cache.get(key);
            }
            if (player == null) {
                // A player made here is not put in the cache, so playerUpdate closes it once it
                // stops.
                player = createPlayer(resId);
            }
            try {
                // For example, mode 0 becomes loop count -1, which the MMAPI treats as endless,
                // and mode 3 plays three times. Mode 1 keeps the player's default of a single
                // play.
                if (mode != 1) {
                    if (mode == 0) {
                        mode = -1;
                    }
                    player.setLoopCount(mode);
                }
                player.start();
                // Set only after start returns, so a failed start leaves no current player.
                currentPlayer = player;
            } catch (Exception e) {
            }
        }
    }

    public final void playerUpdate(Player player, String event,
            Object eventData) {
        // Event names are compared by reference to the PlayerListener constants.
        if (event == PlayerListener.STOPPED
                || event == PlayerListener.END_OF_MEDIA
                || event == PlayerListener.ERROR) {
            if (player == currentPlayer) {
                currentPlayer = null;
            }
            try {
                // Deallocating keeps the player reusable from the cache. It is closed after an
                // error, or when no cache holds it.
                player.deallocate();
                if (event == PlayerListener.ERROR || cache == null || !cache.contains(player)) {
                    player.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void stop() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
            currentPlayer = null;
        }
    }

    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            GameControl.display.vibrate(duration);
        }
    }

    /**
     * Drops the cached player for this id and closes it, so a later play or preload makes a new
     * one.
     */
    public static void release(int resId) {
        if (resId != 0 && cache != null) {
            Integer key = new Integer(resId);
            Player player = (Player) cache.remove(key);
            if (player != null) {
                player.close();
            }
        }
    }

}
