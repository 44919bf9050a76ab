package lex.smoothjazzmusic.biz;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the app's screens: the label a screen of activity_000_classes has in the manifest.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The label of the screen activity_000_classes[index] (the app's label when the screen has
     * none of its own); the app's label for an index outside the array, -1 included, or a class
     * the manifest does not declare.
     */
    public static String getActivityName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        // Entries are class names relative to the package; an entry "Main" names the class
        // <package>.Main.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            String packageName = context.getPackageName();
            ComponentName component = new ComponentName(packageName, packageName + "." + classes[index]);
            try {
                // loadLabel() gives the application's label when the activity declares no label of
                // its own.
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: fall back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
