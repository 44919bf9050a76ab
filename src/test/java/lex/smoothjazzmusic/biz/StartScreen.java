/*
 * Launches the activity with SystemHost playing the system, lays its list out at a fixed 720x1280
 * so row views exist, and prints one block. The block holds the toolbar title, every row's title,
 * the now-playing title, current and total time, and which playback button shows.
 */
package lex.smoothjazzmusic.biz;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Audio44509 from the manifest in Robolectric, with {@link SystemHost} playing
 * the system, and prints what the screen shows. Not a test (surefire's default includes skip it):
 * {@code mvn -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void printScreen() {
        SystemHost.install();
        Audio44509 a = SystemHost.launch().get();
        StringBuilder out = new StringBuilder("\n=== Audio44509 ===\n");
        out.append("toolbar: ").append(((Toolbar) a.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // Without this layout, the list has no child rows to read.
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.track_row_title);
            Typeface face = title.getTypeface();
            out.append("row ").append(i + 1).append(": ").append(title.getText())
                    .append(face != null && (face.getStyle() & Typeface.BOLD) != 0 ? "  (current)" : "").append('\n');
        }
        out.append("now playing: ").append(text(a, R.id.track_title)).append('\n')
                .append("time: ").append(text(a, R.id.time_current)).append(" / ").append(text(a, R.id.time_total))
                .append('\n').append("button shown: ")
                .append(a.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play").append('\n');
        // The block is built first and printed in one call.
        System.out.println(out);
    }

    private static CharSequence text(Audio44509 a, int id) {
        return ((TextView) a.findViewById(id)).getText();
    }
}
