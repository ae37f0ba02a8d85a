/*
 * Subclasses supply the layout and a set of flags through abstract hooks, and the base wires them
 * in a fixed order. onCreate calls the setContentView hook before it looks up R.id.toolbar, so the
 * toolbar must be part of that layout. getParentClassName is the single rule for Up: it decides
 * both whether the arrow is shown and where onOptionsItemSelected goes. onPostCreate runs after
 * the subclass's onCreate and reports the theme's primary colour.
 */
package com.evronor.lautaru;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * makes the layout's toolbar the action bar and, once the screen is built, hands its colour to
 * {@link #onToolbarSwatchReady(int, int)}. The Up button leads to the last parent class that
 * {@link #getParentClassNamesArray()} names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run first, because findViewById below only finds the toolbar once the layout
        // is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The arrow uses the same test as the Up handler, so it shows only when a
                    // reachable parent is named.
                    actionBar.setDisplayHomeAsUpEnabled(getParentClassName() != null);
                }
            }
        }
    }

    /** The toolbar's colour is handed on once the screen's own onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            // getThemeAttr returns a resource id for colorPrimary in this theme, and getColor
            // turns it into the colour. The literal -1 is passed as the background argument.
            onToolbarSwatchReady(getResources().getColor(ThemeAttrs.getThemeAttr(this, R.attr.colorPrimary)), -1);
        }
    }

    /** Sets the layout of the screen. */
    protected abstract void setContentView();

    /** The class the Up button leads to, or null when there is none to reach. */
    private String getParentClassName() {
        String[] parents = getParentClassNamesArray();
        // isParentReachable is checked first, so a screen can hide Up even when it names a parent
        // chain. A null or empty array also gives null.
        if (!isParentReachable() || parents == null || parents.length == 0) {
            return null;
        }
        // For {"A", "B"} the result is "B", the direct parent.
        return parents[parents.length - 1];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = getParentClassName();
        // Only the home item is handled here, and only when a parent is known. Every other item
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home && parent != null) {
            Intent intent = new Intent();
            intent.setClassName(this, parent);
            // CLEAR_TOP brings back an instance of the parent already on the back stack and closes
            // the screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // finish removes this screen, so Back does not return to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Titles the toolbar. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The menu is inflated by the screen itself; this only tells the system to show it. */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflated) {
        return true;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the base sets the window colours; false when the screen handles them itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screen's parent chain, the direct parent last. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called with the toolbar's colour and -1 once the toolbar is set up. */
    protected abstract void onToolbarSwatchReady(int foregroundColor, int backgroundColor);

    /** Called when ads that were held back may load; there is no ad service to call here. */
    public void onDelayedAdLoad() {
    }
}
