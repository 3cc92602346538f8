/*
 * JUnit tests run on Robolectric that launch the app through its launcher intent and drive it with
 * clicks, menu items, services and permission results. setUp registers the Firebase init provider,
 * starts a LibraryApiServer over the books folder, points api_url at it and marks the intro as
 * seen; tearDown stops the server. Asynchronous work is awaited with waitFor, which sleeps and
 * drains the main looper until a condition holds. Several tests expect the served catalogue to
 * list exactly two books.
 */
package nast.app.germanlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import library.ui.BookListAdapter;
import library.ui.FilePrintAdapter;
import libraryapi.LibraryApiServer;
import nast.app.germanlibrary.app.AppController;
import nast.app.germanlibrary.ui.activities.Gdpr;
import nast.app.germanlibrary.ui.activities.MainActivity;
import nast.app.germanlibrary.ui.activities.PDFViewActivity;
import nast.app.germanlibrary.utils.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the app does, run as the OS and a user would, against the stand-in library server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The server serves this folder, and downloaded copies files from it to stand for books
     * fetched earlier.
     */
    private static final File BOOKS = new File("stubs/libraryapi/books");
    private static final String GRAMMAR = "German_Grammar_Basics.pdf";
    /**
     * These are both storage permissions, in the order the reader is expected to request them.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * TemporaryFolder gives each test fresh files and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private SharedPreferences prefs;
    private LibraryApiServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "nast.app.germanlibrary.firebaseinitprovider");
        server = new LibraryApiServer(BOOKS, 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // is_first false skips the intro for every test that does not set it back; apply comes
        // before any launch so the activity reads these values.
        prefs.edit().putString("api_url", server.booksUrl()).putBoolean("is_first", false).apply();
    }

    @After
    public void tearDown() {
        // This runs after every test, including failed ones and ones that already stopped the
        // server themselves.
        server.stop();
    }

    private MainActivity launch() throws ClassNotFoundException {
        // The cast to MainActivity only succeeds if the manifest declares MainActivity as the
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    private MainActivity launchWithBooks() throws Exception {
        MainActivity activity = launch();
        // Two is the number of books in the served catalogue; otherwise waitFor fails the test
        // after about 5 s.
        waitFor(() -> activity.adapter.getItemCount() == 2);
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 200 rounds of 25 ms, about 5 s. Each round gives background
        // threads time, then runs what they posted to the main looper. The final assert checks
        // once more, so a timeout fails the test instead of returning quietly.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets animations run to their end: time passes and the window is drawn. */
    private static void settle(Activity activity) {
        // Each of the two rounds advances the looper clock by one second and then draws the
        // window; the 1x1 bitmap only makes drawing happen, its size does not matter.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    private static View row(MainActivity activity, int position) {
        // Layout at a fixed size is needed before findViewHolderForAdapterPosition, which returns
        // null for a position with no laid-out view; such a position would throw here.
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 1080, 1920);
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ListView openMoreMenu(MainActivity activity) {
        // The click shows the popup, idle runs what that posts, and the popup's content is a
        // ListView whose items are MenuItems.
        activity.moreButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static List<Integer> menuIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((MenuItem) list.getItemAtPosition(i)).getItemId());
        }
        return ids;
    }

    private void choose(MainActivity activity, int id) {
        ListView list = openMoreMenu(activity);
        // The position is looked up by id, so tests do not depend on the order of the menu items.
        list.performItemClick(null, menuIds(list).indexOf(id), id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This simulates an earlier download by copying the book into files/GermanLibrary, the same
     * folder DownloadService writes to.
     */
    private File downloaded(String name) throws IOException {
        File book = new File(app.getFilesDir(), "GermanLibrary/" + name);
        book.getParentFile().mkdirs();
        Files.copy(new File(BOOKS, name).toPath(), book.toPath());
        return book;
    }

    private PDFViewActivity openReader(String path) {
        Intent intent = new Intent(app, PDFViewActivity.class).putExtra("path", path).putExtra("title", "Grammar");
        return Robolectric.buildActivity(PDFViewActivity.class, intent).setup().get();
    }

    private static String write(FilePrintAdapter adapter, File out, CancellationSignal signal) throws IOException {
        // A one-element array lets the anonymous callback record which of the three outcomes was
        // reported. It is read after onWrite returns and the descriptor is closed, so null means
        // nothing was reported by then.
        String[] result = {null};
        // MODE_CREATE creates the output file if it does not exist; try-with-resources closes the
        // descriptor after onWrite returns.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, signal, new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    result[0] = "finished";
                }

                @Override
                public void onWriteCancelled() {
                    result[0] = "cancelled";
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    result[0] = "failed";
                }
            });
        }
        return result[0];
    }

    @Test
    public void appStartsThroughTheLauncher() throws Exception {
        MainActivity activity = launch();
        // The same object is returned, so the manifest's application class is AppController and
        // its instance is the running Application.
        assertSame(app, AppController.getInstance());
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(AppController.getInstance().firebaseAnalytics);
        assertNotNull(AppController.getInstance().interstitialAd);
        assertTrue(activity.findViewById(R.id.main_container).getBackground() instanceof GradientDrawable);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertTrue(activity.recyclerView.getAdapter() instanceof BookListAdapter);
    }

    @Test
    public void firstRunShowsTheIntroUntilOk() throws Exception {
        // This overrides the value from setUp, so this launch is a first run.
        prefs.edit().putBoolean("is_first", true).apply();
        MainActivity first = launch();
        assertEquals(View.VISIBLE, first.explainContainer.getVisibility());
        first.okButton.performClick();
        assertEquals(View.GONE, first.explainContainer.getVisibility());
        // The read defaults to true, so a key that was never written would fail this check.
        assertFalse(prefs.getBoolean("is_first", true));
        waitFor(() -> first.adapter.getItemCount() == 2);

        MainActivity later = launch();
        // On a later launch the intro is not in the view hierarchy at all, not merely hidden.
        assertNull(later.findViewById(R.id.explain_container));
        waitFor(() -> later.adapter.getItemCount() == 2);
    }

    @Test
    public void bookListPutsDownloadedBooksFirst() throws Exception {
        downloaded(GRAMMAR);
        MainActivity activity = launchWithBooks();
        // GRAMMAR was copied in before launch, so it sits at position 0 with View and a visible
        // delete control, while the other book shows Download and no delete.
        View first = row(activity, 0);
        assertEquals("German Grammar Basics", text(first, R.id.title));
        // The size column shows the text 596 B for this book.
        assertEquals("596 B", text(first, R.id.size));
        assertEquals(app.getString(R.string.view), text(first, R.id.action));
        assertEquals(View.VISIBLE, first.findViewById(R.id.delete).getVisibility());
        assertNotNull(((SimpleDraweeView) first.findViewById(R.id.img)).getController());
        View second = row(activity, 1);
        assertEquals("Everyday German Phrases", text(second, R.id.title));
        assertEquals(app.getString(R.string.download), text(second, R.id.action));
        assertEquals(View.GONE, second.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void catalogueFailures() throws Exception {
        // A book missing a field stops the parse; the books read before it stay.
        File folder = temp.newFolder();
        String complete = "{\"id\":\"1\",\"title\":\"Complete\",\"url\":\"http://x/c.pdf\",\"size\":\"1 KB\",\"image\":\"http://x/c.png\"}";
        Files.write(new File(folder, "books.json").toPath(), ("{\"books\":[" + complete + ",{\"id\":\"2\",\"title\":\"No image\",\"url\":\"http://x/n.pdf\",\"size\":\"1 KB\"}]}").getBytes(StandardCharsets.UTF_8));
        // A second server over the temp folder serves the hand-written JSON; its files are reached
        // under address() plus /files/.
        LibraryApiServer broken = new LibraryApiServer(folder, 0);
        prefs.edit().putString("api_url", broken.address() + "/files/books.json").apply();
        MainActivity partial = launch();
        // The parsed books list is checked directly; one entry means the parse kept the book read
        // before the incomplete one.
        waitFor(() -> partial.books.size() == 1);
        assertEquals("Complete", partial.books.get(0).getTitle());
        broken.stop();

        // No network: the banner shows, and a tap on it reloads.
        prefs.edit().putString("api_url", server.booksUrl()).apply();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The real network info is saved so it can be restored before the retry.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = launch();
        assertEquals(View.VISIBLE, offline.noNetworkText.getVisibility());
        // The network is restored before the click so the reload that the click triggers finds it.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.noNetworkText.performClick();
        assertEquals(View.GONE, offline.noNetworkText.getVisibility());
        waitFor(() -> offline.adapter.getItemCount() == 2);

        // The server unreachable: a toast.
        server.stop();
        launch();
        waitFor(() -> app.getString(R.string.nonetchek).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchFiltersTitlesAndBackClearsIt() throws Exception {
        MainActivity activity = launchWithBooks();
        choose(activity, R.id.search);
        assertEquals(View.VISIBLE, activity.searchLayout.getVisibility());
        assertEquals(View.GONE, activity.toolbarTitle.getVisibility());
        // Filtering, done on a worker thread, leaves the list that the view binds to the main thread.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        // performFiltering is protected, so reflection is needed to call it directly; called this
        // way it must leave the adapter's count at 2.
        filtering.setAccessible(true);
        filtering.invoke(activity.adapter.getFilter(), "GRAMMAR");
        assertEquals(2, activity.adapter.getItemCount());
        // Setting the text goes through the real filter, which publishes on the main looper;
        // uppercase GRAMMAR still matches German Grammar Basics, so the match ignores case.
        activity.searchEt.setText("GRAMMAR");
        waitFor(() -> activity.adapter.getItemCount() == 1);
        assertEquals("German Grammar Basics", activity.adapter.filteredBooks.get(0).getTitle());
        // While searching, back clears the field and hides the search bar; the activity stays
        // open.
        activity.onBackPressed();
        assertEquals("", activity.searchEt.getText().toString());
        waitFor(() -> activity.adapter.getItemCount() == 2);
        assertEquals(View.GONE, activity.searchLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.toolbarTitle.getVisibility());
    }

    @Test
    public void downloadFetchesTheBookAndRefreshesItsRow() throws Exception {
        MainActivity activity = launchWithBooks();
        // With nothing downloaded, row 0 is Everyday German Phrases, as the file name checked
        // below shows.
        row(activity, 0).findViewById(R.id.action).performClick();
        // The click only starts the service; Robolectric records the intent without running it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is run by hand; the service downloads, then its success broadcast
        // reaches the activity, which rebinds row 0 to View.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        waitFor(() -> app.getString(R.string.view).equals(text(row(activity, 0), R.id.action)));
        File book = new File(app.getFilesDir(), "GermanLibrary/Everyday_German_Phrases.pdf");
        // Byte-for-byte equality with the source shows the .part file was renamed into place
        // whole.
        assertArrayEquals(Files.readAllBytes(new File(BOOKS, book.getName()).toPath()), Files.readAllBytes(book.toPath()));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.delete).getVisibility());
        // The progress bar is attached directly to the window's decor view.
        assertSame(activity.getWindow().getDecorView(), activity.progressStatusBar.getParent());
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        // Launching first gives the error broadcast an activity that shows the some_error toast.
        launch();
        // missing.pdf is not served, so the status is not 200 and the service takes its error
        // path.
        Intent intent = new Intent(app, DownloadService.class).putExtra("url", server.address() + "/files/missing.pdf").putExtra("name", "missing.pdf").putExtra("position", 0);
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        waitFor(() -> app.getString(R.string.some_error).equals(ShadowToast.getTextOfLatestToast()));
        // The folder is left empty: there is neither missing.pdf nor missing.pdf.part.
        assertArrayEquals(new String[0], new File(app.getFilesDir(), "GermanLibrary").list());
    }

    @Test
    public void viewOpensTheReaderAndShowsAnAd() throws Exception {
        downloaded(GRAMMAR);
        MainActivity activity = launchWithBooks();
        // The current ad is kept so the test can show that viewing replaces it with a new one.
        Object ad = AppController.getInstance().interstitialAd;
        row(activity, 0).findViewById(R.id.action).performClick();
        assertNotNull(AppController.getInstance().interstitialAd);
        assertNotSame(ad, AppController.getInstance().interstitialAd);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // path carries only the file name, not a full path; the reader resolves it itself.
        assertEquals(GRAMMAR, intent.getStringExtra("path"));
        PDFViewActivity reader = Robolectric.buildActivity(PDFViewActivity.class, intent).setup().get();
        assertEquals("German Grammar Basics", reader.getSupportActionBar().getTitle());
        assertNotNull(reader.findViewById(R.id.pdfView));
        // Home in the action bar finishes the reader.
        shadowOf(reader).clickMenuItem(android.R.id.home);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void deleteRemovesTheBookAndItsRowOffersDownload() throws Exception {
        File book = downloaded(GRAMMAR);
        MainActivity activity = launchWithBooks();
        // Deleting the downloaded book removes the file at once, in the click handler.
        row(activity, 0).findViewById(R.id.delete).performClick();
        assertFalse(book.exists());
        // The toast text is compared literally, not through a string resource.
        assertEquals("تم حذف الكتاب", ShadowToast.getTextOfLatestToast());
        // idle runs the posted list update before row 0 is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.download), text(row(activity, 0), R.id.action));
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void saveCopiesTheBookThenOpensTheCopy() throws Exception {
        File book = downloaded(GRAMMAR);
        // Granting both permissions first skips the explanation dialog shown in the next test.
        shadowOf(app).grantPermissions(STORAGE);
        PDFViewActivity reader = openReader(GRAMMAR);
        // On the first press the book is copied to GermanLibrary on external storage, and the
        // toast gives the copy's path.
        shadowOf(reader).clickMenuItem(R.id.download);
        File copy = new File(Environment.getExternalStorageDirectory(), "GermanLibrary/" + GRAMMAR);
        assertArrayEquals(Files.readAllBytes(book.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(app.getString(R.string.saved) + " " + copy.getPath(), ShadowToast.getTextOfLatestToast());

        // On the second press the copy already exists, so the reader opens it through a chooser
        // with a FileProvider content URI of type application/pdf.
        shadowOf(reader).clickMenuItem(R.id.download);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("nast.app.germanlibrary.fileprovider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());

        // With checkActivities(true), starting an activity that nothing handles throws, and the
        // reader turns that into the nopdfviewer toast.
        shadowOf(app).checkActivities(true);
        shadowOf(reader).clickMenuItem(R.id.download);
        assertEquals(app.getString(R.string.nopdfviewer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAsksForStorageFirstAndStaysInsideTheFolder() throws Exception {
        downloaded(GRAMMAR);
        PDFViewActivity reader = openReader(GRAMMAR);
        shadowOf(reader).clickMenuItem(R.id.download);
        // Without the permissions the reader first shows an explanation dialog, whose positive
        // button requests them.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(STORAGE, shadowOf(reader).getLastRequestedPermission().requestedPermissions);
        File copy = new File(Environment.getExternalStorageDirectory(), "GermanLibrary/" + GRAMMAR);
        assertFalse(copy.exists());
        shadowOf(app).grantPermissions(STORAGE);
        // Request code 1 with two results of 0, which is PERMISSION_GRANTED, completes the save
        // that was waiting.
        reader.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0});
        assertTrue(copy.exists());

        Files.copy(new File(BOOKS, GRAMMAR).toPath(), new File(app.getFilesDir(), "outside.pdf").toPath());
        // A path starting with ../ reaches a file beside the GermanLibrary folder; saving it must
        // not copy it to external storage.
        shadowOf(openReader("../outside.pdf")).clickMenuItem(R.id.download);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "outside.pdf").exists());
    }

    @Test
    public void printStreamsTheBook() throws Exception {
        File book = downloaded(GRAMMAR);
        shadowOf(openReader(GRAMMAR)).clickMenuItem(R.id.print);
        File out = temp.newFile();
        // The print menu item is only clicked; the output is checked through an adapter built here
        // from the same file.
        assertEquals("finished", write(new FilePrintAdapter(book.getPath()), out, new CancellationSignal()));
        assertArrayEquals(Files.readAllBytes(book.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void printReportsCancelledAndFailedWrites() throws Exception {
        CancellationSignal cancelled = new CancellationSignal();
        // With the signal cancelled before onWrite, the adapter reports cancelled and writes
        // nothing, so out stays at 0 bytes.
        cancelled.cancel();
        File out = temp.newFile();
        assertEquals("cancelled", write(new FilePrintAdapter(new File(BOOKS, GRAMMAR).getPath()), out, cancelled));
        assertEquals(0, out.length());
        // A missing source file makes the write report failed; out is reused from the cancelled
        // case.
        assertEquals("failed", write(new FilePrintAdapter(new File(temp.getRoot(), "missing.pdf").getPath()), out, new CancellationSignal()));
    }

    @Test
    public void notificationMenuOffersOnlyTheOppositeChoice() throws Exception {
        MainActivity activity = launch();
        // With is_noty unset the menu offers enable; after enabling, only disable is offered,
        // between search and gdpr.
        assertEquals(Arrays.asList(R.id.search, R.id.noty_enable, R.id.gdpr), menuIds(openMoreMenu(activity)));
        choose(activity, R.id.noty_enable);
        assertTrue(prefs.getBoolean("is_noty", false));
        assertEquals(Arrays.asList(R.id.search, R.id.noty_disable, R.id.gdpr), menuIds(openMoreMenu(activity)));
        choose(activity, R.id.noty_disable);
        assertFalse(prefs.getBoolean("is_noty", true));
    }

    @Test
    public void pushMessageBecomesANotificationOpeningTheApp() {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // The message data value becomes the notification text, and the app name its title.
        service.onMessageReceived(new RemoteMessage.Builder("books@fcm").addData("message", "New book").build());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification is posted on channel atayb, which the service also creates.
        assertEquals("atayb", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("atayb"));
        assertEquals("New book", shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void privacyItemResetsConsentAndTheScreenRecordsIt() throws Exception {
        // Consent starts as given, so the menu item's reset to false can be observed.
        prefs.edit().putBoolean("is_gdpr", true).apply();
        MainActivity activity = launch();
        choose(activity, R.id.gdpr);
        assertFalse(prefs.getBoolean("is_gdpr", true));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gdpr.class.getName(), intent.getComponent().getClassName());
        Gdpr gdpr = Robolectric.buildActivity(Gdpr.class, intent).setup().get();
        gdpr.findViewById(R.id.agree).performClick();
        assertTrue(prefs.getBoolean("is_gdpr", false));
        assertTrue(gdpr.isFinishing());
    }

    @Test
    public void drawerOpensClosesAndRunsItsItems() throws Exception {
        MainActivity activity = launch();
        activity.menuButton.performClick();
        // The drawer animates, so settle lets it finish before its state is checked.
        settle(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        activity.menuButton.performClick();
        settle(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction runs the item's action as a tap would.
        drawer.performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        drawer.performIdentifierAction(R.id.about, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        drawer.performIdentifierAction(R.id.ourapps, 0);
        assertEquals("play.google.com", shadowOf(activity).getNextStartedActivity().getData().getHost());

        // No store app: Rate us falls back to the store's web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=nast.app.germanlibrary"));
        // The browser resolve info makes only the web url resolvable; with checkActivities(true),
        // the store intent has no handler and the app falls back to that url.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        drawer.performIdentifierAction(R.id.rateus, 0);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
