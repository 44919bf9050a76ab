package lex.smoothjazzmusic.biz;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the listener's playback settings from the app's default shared preferences.
 */
public final class PodcastPreferences {
    /** Key of the stored player type, a PlayerType name. */
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored or the stored name is unknown. */
    public static PlayerType getPlayerType(Context context) {
        // STREAM's name is the default, so a missing key and an unknown name both end as STREAM.
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // Matched by exact name rather than valueOf, so an unknown or renamed stored name falls
        // back to STREAM instead of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
