package lex.smoothjazzmusic.biz;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad. The ad container
 * is left empty and hidden, so the screen's content takes its space.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Empties and hides the activity's ad container (if the layout has one). */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** With no ad shown there is nothing to refresh. */
    public static void refresh() {
    }
}
