package lex.smoothjazzmusic.biz;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and styles out of themes: a colour attribute of a context's theme, the style an
 * attribute points to, a theme built from such a style, and the text tints of that theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the given attribute has in the context's theme, whether it holds a colour or
     * refers to a colour resource; 0 (transparent) when the theme does not set it.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour of any ARGB or RGB form is returned as it is.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour resource or state-list file arrives as a resource id rather than an inline
        // colour. getColor gives its default colour.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    /**
     * The resource id the given attribute refers to in the context's theme (a style for
     * toolbar_theme), 0 when the theme does not set it or sets a plain value.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps the reference itself, so a style attribute yields the style's id
        // instead of being followed into it.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        // For a reference, data holds the referenced resource id.
        if (value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return value.resourceId;
    }

    /**
     * A new theme: the context's theme with the given style laid over it, the way a view themed
     * with that style sees it.
     */
    public static Resources.Theme getThemeFromResource(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copied first so applying the style below never changes the context's own theme.
        theme.setTo(context.getTheme());
        // force true lets the style's values override those the context's theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour (android:textColorPrimary, its default state), white when the
     * theme does not set it.
     */
    public static int getColorFromTheme(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            // TypedArrays are pooled and must be recycled even when reading fails.
            a.recycle();
        }
    }

    /**
     * The dimmer tint that goes with primaryTint in the theme: the same colour with its alpha scaled
     * by the theme's android:disabledAlpha (0.5 when the theme does not set it). Used for controls
     * that are switched off.
     */
    public static int getTintForTheme(Resources.Theme theme, int primaryTint) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Example: primaryTint 0xFF336699 with alpha 0.5 gives round(255 × 0.5) = 128 = 0x80, so
        // the result is 0x80336699. The RGB bits are kept.
        int scaled = Math.round(Color.alpha(primaryTint) * alpha);
        return (primaryTint & 0x00ffffff) | (scaled << 24);
    }
}
