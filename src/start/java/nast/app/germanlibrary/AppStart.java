/*
 * The single test method sets up everything the app reads at start-up before launching it:
 * preferences, already-downloaded files and the server's state. It then pumps the main looper
 * until the list fills or a toast appears. The window is laid out at a fixed 1080x1920 so row
 * views exist, and each widget is read by id for the printout. Only the server is cleaned up at
 * the end; the preferences and copied files are left as set.
 */
package nast.app.germanlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import libraryapi.LibraryApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on Robolectric, its host here, as the OS would: AppController, the Firebase
 * provider, then the launcher activity, with the catalogue setting pointing at the stand-in server
 * over stubs/libraryapi/books. Prints what the main screen shows and saves it as
 * target/main-screen.png. Without options it is a first run (the intro); -Dfirst=false: the intro
 * already seen; -Ddownloaded=NAME.pdf,...: books already downloaded; -Doffline=true: the server
 * stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the Firebase init provider under its authority lets Firebase initialise
        // before any activity uses it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "nast.app.germanlibrary.firebaseinitprovider");
        // The url written to api_url below comes from this server object, so it always matches
        // where it listens.
        LibraryApiServer server = new LibraryApiServer(new File("stubs/libraryapi/books"), 0);
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", server.booksUrl());
        // is_first is written only when -Dfirst is given. Boolean.getBoolean reads the system
        // property, so -Dfirst=false and any value other than true store false. Without the option
        // the key stays unset and the app's own default applies.
        if (System.getProperty("first") != null) {
            settings.putBoolean("is_first", Boolean.getBoolean("first"));
        }
        // The values must be applied before launch so the activity sees them when it is created.
        settings.apply();
        // With the property unset, the empty string splits into one empty name, which the isEmpty
        // check skips; for example, "a.pdf,,b.pdf" copies two files.
        for (String name : System.getProperty("downloaded", "").split(",")) {
            if (!name.isEmpty()) {
                File book = new File(app.getFilesDir(), "GermanLibrary/" + name);
                book.getParentFile().mkdirs();
                // Each listed name must exist in the server's folder, and Files.copy throws if the
                // target already exists, for instance when a name is listed twice.
                Files.copy(new File(server.folder, name).toPath(), book.toPath());
            }
        }
        // The server is stopped after its url was saved, so the app is pointed at an address that
        // no longer answers.
        if (Boolean.getBoolean("offline")) {
            server.stop();
        }

        // The launcher is resolved from the manifest, not named, so whichever activity the
        // manifest marks as launcher is started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and becoming
        // visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv);
        // The loop polls at most 100 times, 50 ms apart (about 5 s), until rows arrive or a toast
        // signals failure. The sleep gives background work time, and idle runs the callbacks it
        // posted to the main looper.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        // Exact measure and layout make the RecyclerView create the row views the loop below
        // reads, and give the drawing its size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);

        System.out.println("== " + activity.getClass().getSimpleName() + ": " + ((TextView) activity.findViewById(R.id.toolbarTitle)).getText());
        // The intro container is null-checked because the layout in use may not contain it.
        View explain = activity.findViewById(R.id.explain_container);
        if (explain != null && explain.getVisibility() == View.VISIBLE) {
            System.out.println("intro shown, button: " + ((TextView) activity.findViewById(R.id.ok)).getText());
        }
        if (activity.findViewById(R.id.noNetwork).getVisibility() == View.VISIBLE) {
            System.out.println("banner: " + ((TextView) activity.findViewById(R.id.noNetwork)).getText());
        }
        // Only rows laid out as children are printed, so rows below 1920 px are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.size)).getText()
                    + " | [" + ((TextView) row.findViewById(R.id.action)).getText() + "]"
                    + (row.findViewById(R.id.delete).getVisibility() == View.VISIBLE ? " [delete]" : ""));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        // With native graphics mode the drawing produces real pixels; the quality argument 100 has
        // no effect for PNG.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen saved to target/main-screen.png");
        server.stop();
    }
}
