package com.evronor.lautaru;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }
    protected abstract void setContentView();
    protected String getActivityTitleForAnalytics() { return ""; }
    protected String getActivityTypeForAnalytics() { return ""; }
    protected boolean getHandleCustomWindowColor() { return true; }
    public String[] getParentClassNamesArray() { return new String[0]; }
    protected boolean isDetailActivity() { return false; }
    protected boolean isParentReachable() { return false; }
    protected boolean isToolbarEnabled() { return false; }
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) { }
    public void onDelayedAdLoad() { }
    protected void setToolbarTitle(int titleId) { setTitle(titleId); }
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) { return true; }
}
