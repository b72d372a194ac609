/*
 * A single Robolectric test used as a runner. launch builds the first screen through start, then
 * applies each click id in order. Whenever a click or menu item starts another component, it
 * replaces the current activity with that screen. Finally it prints the resulting screen and any
 * showing dialog, then draws the last of these into the PNG.
 */
package app.loader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The start: hosts the app in Robolectric. Builds the manifest's launcher activity (or the one
 * named by -Dlaunch.activity=) with the string extras of -Dlaunch.extras=k=v,... to RESUMED,
 * clicks the views named by -Dlaunch.click=id,..., or selects the options-menu item of that id
 * where no view has it (following a screen that a click, an item or a finishing router starts),
 * prints the visible view tree with its texts and writes a PNG of the window to
 * -Dlaunch.png= (default target/launch.png).
 * Run: mvn -q test -Dtest=LaunchApp [-Dlaunch.activity=app.loader.HelpActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String name = System.getProperty("launch.activity", "");
        // An empty property means the manifest's launcher intent for this package.
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg)
                : new Intent().setClassName(pkg, name);
        // The pair is split only at the first '=', so "a=b=c" gives key "a" and value "b=c";
        // pieces with no '=' or an empty key, such as the single empty piece of an unset property,
        // are skipped.
        for (String pair : System.getProperty("launch.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Activity activity = start(intent);
        for (String id : System.getProperty("launch.click", "").split(",")) {
            // Skips the empty piece from an unset property or from a trailing comma.
            if (id.isEmpty()) {
                continue;
            }
            View view = find(activity, id);
            // where no view has the id: the options-menu item of that id, if the screen's menu has one
            boolean item = view == null && activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL,
                    activity.getResources().getIdentifier(id, "id", activity.getPackageName()), 0);
            System.out.println("click " + id + (item ? ": menu item" : view == null ? ": not found" : ""));
            if (view != null) {
                view.performClick();
            }
            // The screen is only followed when a view was clicked or a menu item handled.
            if (view != null || item) {
                idleMainLooper();
                // This takes the started intent off the queue; an intent with no component leaves
                // the current screen in place.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    activity = start(next);
                }
            }
        }
        idleMainLooper();
        View window = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("screen " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(window, "  ");
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog");
            // When a dialog is showing, its window is printed too and becomes the one drawn to the
            // PNG.
            window = dialog.getWindow().getDecorView();
            print(window, "  ");
        }
        String png = System.getProperty("launch.png", "target/launch.png");
        // Kept at least 1x1 because Bitmap.createBitmap rejects zero sizes before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png " + png);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idleMainLooper();
        // A screen that hands on to another and finishes (a router) is followed.
        Intent next = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        // The recursion follows a chain of routers until it reaches a screen that stays open.
        return next != null && next.getComponent() != null ? start(next) : activity;
    }

    private static View find(Activity activity, String id) {
        // getIdentifier returns 0 for an unknown name, and no lookup is made then.
        int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        View view = res == 0 ? null : activity.findViewById(res);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Falls back to a showing dialog, so its views can be clicked by id too.
        if (view == null && res != 0 && dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(res);
        }
        return view;
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped along with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views with no id print only their class name.
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
        }
        // Only text views with non-empty text add a quoted text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
