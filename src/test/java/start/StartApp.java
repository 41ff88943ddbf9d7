/*
 * Launches one activity inside Robolectric and reports what it shows. It picks the activity from
 * the launcher query or the activity property, adds the data and extras properties to the intent
 * and starts it through setup(). It then advances the main looper in steps so posted and delayed
 * work runs. Finally it walks the decor view, and a showing dialog's, for texts, prints them with
 * any toasts and the next started activity, and renders both views into one PNG.
 */
package start;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see the README): starts the manifest's launcher activity, or the one named
 * with -Dactivity=..., with -Ddata=<uri> and -Dextras=key=value,key2=value2 (string extras), lets
 * it run for a few seconds of the app's clock, prints the texts visible on its screen (and in a
 * dialog it shows) and writes a PNG of it under target/. Runs only when asked: -Dstart=true.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property reads "true" in any case;
        // otherwise assumeTrue marks the test skipped rather than failed.
        assumeTrue(Boolean.getBoolean("start"));
        Intent intent = new Intent();
        String name = System.getProperty("activity");
        if (name == null || name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            // The first launcher match is taken, and an empty list throws. An activity-alias names
            // its real class in targetActivity, which is the name Class.forName needs.
            name = launchers.get(0).activityInfo.targetActivity != null ? launchers.get(0).activityInfo.targetActivity : launchers.get(0).activityInfo.name;
            intent = main;
        }
        if (System.getProperty("data") != null) {
            // A data URI turns the action into VIEW, and on the launcher intent this replaces
            // MAIN.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("data")));
        }
        String extras = System.getProperty("extras", "");
        // Only the first '=' splits a pair, so "url=a=b" gives key url and value "a=b". A pair
        // with no '=' or an empty key (eq 0) is skipped, as is the lone empty string that no
        // extras gives. Values cannot hold commas.
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Class<? extends Activity> activityClass = Class.forName(name).asSubclass(Activity.class);
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // 40 steps of 250 ms move the looper clock 10 s. The short real sleep lets background
        // threads post their results before the next step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }

        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is used only while it is still showing, so a dismissed one adds no
        // texts.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        if (dialogView != null) {
            texts.add("-- dialog --");
            collectTexts(dialogView, texts);
        }
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts) System.out.println(text);
        for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            List<String> toastTexts = new ArrayList<>();
            if (toast.getView() != null) collectTexts(toast.getView(), toastTexts);
            else toastTexts.add(org.robolectric.util.ReflectionHelpers.getField(shadowOf(toast), "text"));
            System.out.println("-- toast: " + String.join(" ", toastTexts));
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("== started next: " + next);

        File png = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
        writePng(screen, dialogView, png);
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the views depth-first in child order. An invisible or gone view skips its whole
     * subtree, and texts that are blank after trimming are dropped.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    static void writePng(View screen, View dialogView, File file) throws Exception {
        // A view that was never laid out has width or height 0; the bitmap then falls back to 1080
        // by 1920.
        int width = screen.getWidth() > 0 ? screen.getWidth() : 1080;
        int height = screen.getHeight() > 0 ? screen.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (dialogView != null && dialogView.getWidth() > 0) {
            // Black at alpha 0x99 (153 of 255, about 60%) dims the screen behind the dialog. The
            // dialog is then drawn centred: a 900-wide dialog on a 1080-wide screen starts at x
            // 90.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
