/*
 * Main screen that lists books fetched as JSON from a configurable endpoint, placing books already
 * saved in app storage ahead of the rest. loadBooks clears the shared books list and queues a
 * Volley request, and parseBooks turns the response into Book entries. The adapter built in
 * onCreate holds that same list, so each change is followed by a notify call. A first-run
 * explanation panel holds back the first load until its OK button is pressed. A toolbar search
 * field filters the adapter, and the drawer and a popup menu handle store pages, sharing,
 * notification topic subscription and the consent screen. A broadcast receiver, registered between
 * onResume and onPause, passes download error, success and progress events to the list and a
 * progress bar.
 */
package nast.app.germanlibrary.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.basel.ProgressStatusBar.ProgressStatusBar;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import models.Book;

import library.ui.BookListAdapter;

import nast.app.germanlibrary.R;
import nast.app.germanlibrary.app.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    static {
        // Runs once when the class loads, before any instance inflates layouts, so AppCompat can
        // load vector drawables referenced from resources on older Android versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The adapter is constructed with this very list, so the list must be changed in place rather
     * than reassigned, and every change needs a notify call on the adapter.
     */
    public List<Book> books = new ArrayList<>();
    public ProgressStatusBar progressStatusBar;
    public TextWatcher searchWatcher;
    public RecyclerView recyclerView;
    public BookListAdapter adapter;
    public ImageButton menuButton, moreButton;
    public RelativeLayout explainContainer, searchLayout;
    public EditText searchEt;
    public TextView toolbarTitle;
    public ImageView explainImage;
    public Button okButton;
    /**
     * True while the search field replaces the toolbar title; only toggleSearch flips it, and
     * onBackPressed reads it.
     */
    public boolean searchVisible;
    public DrawerLayout drawerLayout;
    public AppCompatTextView noNetworkText;
    /**
     * Each broadcast carries one of three actions, so at most one branch runs per event; intents
     * are received only while the activity is between onResume and onPause.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("nast.app.germanlibrary.DOWNLOAD_ERROR")) {
                try {
                    Toast.makeText(context, R.string.some_error, Toast.LENGTH_LONG).show();
                    progressStatusBar.remove();
                } catch (Exception err) {

                }
            } else if (intent.getAction().equals("nast.app.germanlibrary.DOWNLOAD_SUCCESS")) {
                // A success broadcast without a position extra refreshes row 0.
                int position = intent.getIntExtra("position", 0);
                adapter.notifyItemChanged(position);
            }

            if (intent.getAction().equals("nast.app.germanlibrary.DOWNLOAD_PROGRESS")) {
                // A missing progress extra is shown as 0.
                int progress = intent.getIntExtra("progress", 0);
                try {
                    progressStatusBar.setProgress(progress, true);
                } catch (Exception er) {

                }
            }
        }
    };

    /**
     * Parses {"books":[...]} and replaces books; a missing key or field throws JSONException,
     * and whatever was added before the failure stays in the list.
     */
    private void parseBooks(String response) {
        try {

            Log.d("mal", "getBooks " + response);
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("books");

            // isNull(0) is true for an empty array as well as for a null first element, so in
            // either case the list and adapter stay untouched; after loadBooks, that leaves the
            // view empty.
            if (!jsonArray.isNull(0)) {
                // Another reload's response may already have filled the list.
                books.clear();
                // Two passes set the order: downloaded books first, then the rest, each group in
                // response order. For entries A (not saved), B (saved) and C (not saved), the
                // result is B, A, C.
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    Book book=new Book();
                    String url=jsonObject.getString("url");
                    if(isBookDownloaded(url)){
                        book.setId(jsonObject.getString("id"));
                        book.setTitle(jsonObject.getString("title"));
                        book.setUrl(url);
                        book.setSize(jsonObject.getString("size"));
                        book.setImageUrl(jsonObject.getString("image"));
                        books.add(book);
                    }
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    Book book=new Book();
                    String url=jsonObject.getString("url");
                    if(!isBookDownloaded(url)){
                        book.setId(jsonObject.getString("id"));
                        book.setTitle(jsonObject.getString("title"));
                        book.setUrl(url);
                        book.setSize(jsonObject.getString("size"));
                        book.setImageUrl(jsonObject.getString("image"));
                        books.add(book);
                    }
                }

                // A single full refresh runs after both passes, so the adapter sees only the final
                // order.
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException ignore) {
        }
    }

    private void showNetworkError(VolleyError error) {
        // Every Volley failure, including a timeout after the retries, shows the same toast, and
        // the list stays as loadBooks left it.
        Toast.makeText(this, R.string.nonetchek, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the popup built in showMoreMenu and reports every item as consumed. The is_noty
     * preference written here decides which of the two notification items showMoreMenu hides the
     * next time it opens.
     */
    private boolean onMoreMenuItemClicked(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.gdpr:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_gdpr", false).apply();
                Intent intent = new Intent(this, Gdpr.class);
                startActivity(intent);
                break;
            case R.id.noty_enable:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_noty", true).apply();
                // Subscribing to the "books" topic runs asynchronously, while the preference above
                // is stored right away whether or not the subscription succeeds.
                FirebaseMessaging.getInstance().subscribeToTopic("books");
                break;
            case R.id.noty_disable:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_noty", false).apply();
                FirebaseMessaging.getInstance().unsubscribeFromTopic("books");
                break;
            case R.id.search:
                toggleSearch();
                break;
        }
        return true;
    }

    /**
     * Tapping the no-network notice retries the whole load, which clears the list again first.
     */
    private void onNoNetworkClicked(View view) {
        loadBooks();
    }

    public void toggleDrawer() {
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Store items open an external viewer and fall back to a web address when no app handles the
     * first intent. Only unmatched items close the drawer, and every branch reports the selection
     * as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.ourapps:
                Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY with MULTIPLE_TASK and NEW_DOCUMENT opens the store page in its own
                // task, which is not kept in the back stack once the user leaves it.
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
                }
                return true;
            case R.id.rateus:
                // The market: scheme needs an installed store app; without one, startActivity
                // throws ActivityNotFoundException and the catch opens the http address instead.
                uri = Uri.parse("market://details?id=nast.app.germanlibrary");
                myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=nast.app.germanlibrary")));
                }
                return true;
            case R.id.share:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
                intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=nast.app.germanlibrary");
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
                return true;
            case R.id.about:
                // Skips the dialog once the activity is destroyed, because showing a dialog on a
                // window that is gone fails.
                if (!isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.about));
                    builder.setMessage(getString(R.string.aboutt));
                    builder.setCancelable(true);
                    builder.create().show();
                }
                return true;
            default:
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
        }
    }

    public void loadBooks() {

        // The list is cleared and refreshed before the request, so the view is empty until the
        // response arrives.
        books.clear();
        adapter.notifyDataSetChanged();

        // A stored api_url preference, when present, replaces the built-in endpoint.
        String url = PreferenceManager.getDefaultSharedPreferences(this).getString("api_url", "https://library-api.example/GermanLibrary/api/api.php?do=getBooks");
        Log.d("mal", "getBooks " + url);
        // Volley delivers both callbacks on the main thread, so parseBooks can update the adapter
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                this::parseBooks,
                this::showNetworkError);

        // A timeout of 0 passed to DefaultRetryPolicy, with up to 2 retries and the default backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is queued even when offline; the check below only decides whether the notice
        // shows, and the request's own failure still reaches showNetworkError.
        AppController.getInstance().addToRequestQueue(stringRequest);

        // The notice reflects connectivity at the time of this call and is updated again only by
        // the next loadBooks.
        if (!AppController.getInstance().isNetworkAvailable()) {
            noNetworkText.setVisibility(View.VISIBLE);
        } else {
            noNetworkText.setVisibility(View.GONE);
        }
    }

    /**
     * The file name is the text after the last slash: ".../files/grammar.pdf" gives "grammar.pdf",
     * which is checked as GermanLibrary/grammar.pdf under internal files. A URL without a slash
     * uses the whole string, since lastIndexOf returns -1 and substring(0) keeps everything.
     * parseBooks calls this twice for each entry.
     */
    public final boolean isBookDownloaded(String url) {
        int position = url.lastIndexOf("/");
        String filename = url.substring(position + 1);
        @SuppressLint("SdCardPath") File file = new File(this.getFilesDir(), "GermanLibrary/" + filename);
        return file.exists();
    }

    public void showMoreMenu() {
        PopupMenu popup = new PopupMenu(this, moreButton);
        popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
        // Hides the item for the state already in effect: with is_noty true only "disable" stays
        // visible, and because is_noty defaults to false, a fresh install shows only "enable".
        popup.getMenu().findItem(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_noty", false) ? R.id.noty_enable : R.id.noty_disable).setVisible(false);
        popup.setOnMenuItemClickListener(this::onMoreMenuItemClicked);
        popup.show();
    }

    /**
     * Closing hides the soft keyboard through the focused view's window token but keeps the typed
     * text; onBackPressed clears that text before calling this.
     */
    public void toggleSearch() {
        if (searchVisible) {
            searchVisible = false;
            if (searchEt != null) {
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
            searchLayout.setVisibility(View.GONE);
            toolbarTitle.setVisibility(View.VISIBLE);
        } else {
            searchVisible = true;
            toolbarTitle.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        if (searchVisible) {
            // Clearing the text fires the watcher's onTextChanged, which runs the adapter filter
            // on an empty string before the field is hidden.
            searchEt.setText("");
            toggleSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbarMenu:
                toggleDrawer();
                break;
            case R.id.toolbarMore:
                showMoreMenu();
                break;
            case R.id.ok:
                // Dismissing the first-run panel releases its image and stores is_first as false,
                // so later launches skip the panel; it then starts the first load that onCreate
                // held back.
                explainContainer.setVisibility(View.GONE);
                explainImage.setImageBitmap(null);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_first", false).apply();
                loadBooks();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RelativeLayout mainContainer = findViewById(R.id.main_container);
        menuButton = findViewById(R.id.toolbarMenu);
        moreButton = findViewById(R.id.toolbarMore);
        explainContainer = findViewById(R.id.explain_container);
        searchLayout = findViewById(R.id.search_layout);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        explainImage = findViewById(R.id.explain);
        okButton = findViewById(R.id.ok);
        searchEt = findViewById(R.id.search_et);
        recyclerView = findViewById(R.id.rv);
        noNetworkText = findViewById(R.id.noNetwork);

        menuButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Colors are spaced evenly along the gradient, so repeating the primary color makes it
        // fill the middle third between the dark and light ends.
        int[] colors = new int[]{ContextCompat.getColor(this, R.color.colorGradientDark), ContextCompat.getColor(this, R.color.colorGradientPrimary), ContextCompat.getColor(this, R.color.colorGradientPrimary), ContextCompat.getColor(this, R.color.colorGradientLight)};

        // BR_TL runs from the first color at the bottom-right (dark) to the last at the top-left
        // (light).
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors);
        gd.setCornerRadius(0f);

        mainContainer.setBackground(gd);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new BookListAdapter(this, books);
        recyclerView.setAdapter(adapter);

        // Shared by the download receiver, which calls setProgress and remove on it, and by
        // onPause, which calls remove.
        progressStatusBar = new ProgressStatusBar(this);
        progressStatusBar.setProgressTextColor(Color.parseColor("#212121"));
        progressStatusBar.setBallsColor(Color.parseColor("#212121"));

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // is_first defaults to true, so a fresh install shows the explanation panel and leaves
        // loadBooks to the OK button; otherwise the panel is removed from the layout and books
        // load at once.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_first", true)) {
            explainContainer.setVisibility(View.VISIBLE);
            explainImage.setImageResource(R.drawable.ev);
        } else {
            mainContainer.removeView(explainContainer);
            loadBooks();

        }

        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke reruns the adapter filter with the full current text.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        searchEt.addTextChangedListener(searchWatcher);

        noNetworkText.setOnClickListener(this::onNoNetworkClicked);
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the catch logs it, and super.onPause still runs.
        try {
            unregisterReceiver(downloadReceiver);
            progressStatusBar.remove();
        } catch (Exception err) {
            Log.d("mal", err.toString());
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        // Registration pairs with the unregister in onPause, so download events that arrive while
        // the activity is in the background are not delivered to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("nast.app.germanlibrary.DOWNLOAD_ERROR");
        filter.addAction("nast.app.germanlibrary.DOWNLOAD_SUCCESS");
        filter.addAction("nast.app.germanlibrary.DOWNLOAD_PROGRESS");
        registerReceiver(downloadReceiver, filter);
        super.onResume();

    }
}
