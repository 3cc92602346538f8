/*
 * onCreate inflates activity_gdpr and registers the activity as the click listener of the agree
 * view. That is the only view wired to onClick here, so any click reaching it means consent.
 */
package nast.app.germanlibrary.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import nast.app.germanlibrary.R;

/**
 * Asks for consent to personalised ads; agreeing stores is_gdpr = true and closes the screen.
 */
public class Gdpr extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        // apply writes to disk in the background, so finish need not wait; reads through the
        // default preferences already see true.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_gdpr", true).apply();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);
        findViewById(R.id.agree).setOnClickListener(this);
    }
}
