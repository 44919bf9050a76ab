package lex.smoothjazzmusic.biz;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar (with an
 * up arrow when the parent is reachable), reports the toolbar's colours once the views exist, goes
 * up to the parent screen, and gives subclasses a delayed moment to load their ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** How long after onCreate() the delayed ad load runs. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created on the activity's constructing thread, the main thread, so the delayed ad load runs
     * there too.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /**
     * Answers questions about the theme an activity runs with.
     */
    public static class ThemeHelper {
        /**
         * Whether the theme of the given activity (or, for another context, of the application)
         * has the given word in its resource name, ignoring case.
         */
        public boolean hasTheme(Context context, String name) {
            int themeId = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    ActivityInfo info = context.getPackageManager().getActivityInfo(
                            ((Activity) context).getComponentName(), 0);
                    // getThemeResource() gives the application's theme when the activity sets none
                    // of its own.
                    themeId = info.getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in the manifest: the application's theme applies.
                }
            }
            // No theme resource at all gives false; an empty name matches any theme that exists.
            if (themeId == 0 || name == null) {
                return false;
            }
            String themeName = context.getResources().getResourceEntryName(themeId);
            // Locale.US keeps the case folding the same whatever the device's language.
            return themeName.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
        }
    }

    /** Sets the screen's layout; called by onCreate() before the toolbar is looked up. */
    protected abstract void setContentView();

    /** The screen's title as reported to analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The kind of screen as reported to analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the status bar takes a darker shade of the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether up returns to the screen this one was opened from instead of starting the parent. */
    protected abstract boolean isDetailActivity();

    /** Whether the toolbar shows the up arrow. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Class names (relative to the package) of the screens up may lead to; the first other one is the parent. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById(), which finds nothing until the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Set before getSupportActionBar() below, so the up arrow lands on this toolbar.
                // Without an enabled toolbar, the theme's own action bar is used, if there is one.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Removed in onDestroy() and by an early onDelayedAdLoad(), so this scheduled call runs at
        // most once and never on a destroyed screen.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The subclass's onCreate() has built its views by now, so the toolbar's colours are handed
     * over here: its background colour (-1 when it is not a plain colour) and the title colour of
     * the toolbar theme (-1 when no toolbar theme is set).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background gives a colour; a gradient or image leaves -1.
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
        }
        int titleColor = -1;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            titleColor = ThemeUtils.getColorFromTheme(ThemeUtils.getThemeFromResource(this, toolbarThemeId));
        }
        if (getHandleCustomWindowColor() && toolbarColor != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] hsv = new float[3];
            Color.colorToHSV(toolbarColor, hsv);
            // Darkens by lowering the HSV value by a fifth, e.g. 1.0 becomes 0.8; hue and
            // saturation stay as they are.
            hsv[2] *= 0.8f;
            // HSVToColor() gives an opaque colour, so any alpha of the toolbar colour is dropped.
            // setStatusBarColor() exists only from Lollipop on, hence the version check above.
            getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
        onToolbarSwatchReady(toolbarColor, titleColor);
    }

    @Override
    protected void onDestroy() {
        // A screen closed within the delay never gets its ad load.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Shows the given string as the action bar's title (the toolbar's, when it is the action bar). */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called once after onCreate() with the toolbar's background colour and title colour, -1 for
     * each that is not known. By default the toolbar's title takes the title colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbar != null && titleColor != -1) {
            toolbar.setTitleTextColor(titleColor);
        }
    }

    /**
     * Runs once, AD_LOAD_DELAY_MILLIS after onCreate(); subclasses load their ads after calling
     * this. Calling it earlier runs it now in place of the scheduled call.
     */
    public void onDelayedAdLoad() {
        handler.removeCallbacks(delayedAdLoad);
    }

    /**
     * Finishes the options menu the subclass inflated. With tintActionIcons the icons of the items
     * shown in the toolbar take the toolbar theme's title colour. Returns true: the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintActionIcons) {
        if (tintActionIcons) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // Without a toolbar theme the icons turn white.
            int tint = toolbarThemeId != 0
                    ? ThemeUtils.getColorFromTheme(ThemeUtils.getThemeFromResource(this, toolbarThemeId))
                    : Color.WHITE;
            // Every top-level item with an icon is tinted, whether or not it sits in the toolbar;
            // items of submenus are not.
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own state, so the tint does not spread to other
                    // uses of the same drawable.
                    icon = icon.mutate();
                    icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    menu.getItem(i).setIcon(icon);
                }
            }
        }
        return true;
    }

    /**
     * Up goes to the parent screen: the first class of getParentClassNamesArray() other than this
     * one is brought to the front (a detail screen just returns), and this screen finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A detail screen starts nothing; finishing it returns to the screen below it in the task.
        if (!isDetailActivity()) {
            String[] parents = getParentClassNamesArray();
            String thisClass = getClass().getName();
            String prefix = getPackageName() + ".";
            if (parents != null) {
                for (String name : parents) {
                    // Skips empty entries and this screen's own class, so up never restarts the
                    // current screen; only the first match is started.
                    if (name != null && name.length() > 0 && !thisClass.equals(prefix + name)) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(this, prefix + name));
                        // CLEAR_TOP finishes the screens above an existing parent in the task, so
                        // the parent ends up on top rather than a second copy above this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    }
                }
            }
        }
        // Runs on every path, so this screen always leaves the back stack on up.
        finish();
        return true;
    }
}
