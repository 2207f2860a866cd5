/*
 * Template for the app's screens. onCreate sets the layout from getLayoutId, installs the toolbar
 * with an up arrow, then calls initViews, initListeners and initData in that order; subclasses
 * override only the hooks they need. Pressing the up arrow finishes the activity.
 */
package com.caltavik.lock.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.caltavik.lock.R;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setupActionBar();
        initViews(savedInstanceState);
        initListeners();
        initData();
    }

    public abstract int getLayoutId();

    protected void initViews(Bundle savedInstanceState) {
    }

    protected void initListeners() {
    }

    protected void initData() {
    }

    protected void setupActionBar() {
        // Each subclass layout is expected to hold a Toolbar with id toolbar, since the next line
        // sets the up arrow on the action bar this call installs.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
