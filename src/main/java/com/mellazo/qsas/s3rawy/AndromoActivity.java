package com.mellazo.qsas.s3rawy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import hotchemi.android.rate.AppRate;

/**
 * Base of the playlist screens. onCreate sets the screen's layout through the no-arg
 * setContentView() hook and sets up the toolbar, which is the theme's action bar. The toolbar's
 * colours reach the screen through onToolbarSwatchReady, Up goes to the first parent class, and
 * the delayed ad load runs once the screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up to its parent.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * Up shows in the "material" flavour, for a screen whose first parent class is not the
         * screen itself.
         */
        public boolean isReachable(Activity activity, String flavor) {
            if (!"material".equals(flavor) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0 && !activity.getClass().getName().equals(parents[0]);
        }
    }

    /** Set once onDelayedAdLoad has been posted, so it runs once per screen. */
    private boolean delayedAdLoadPosted;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the parent screens; Up goes to the first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called when the toolbar colors have been chosen: the toolbar's background colour and its
     * text colour, each -1 when there is none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called once the screen is shown, to load the ads that can wait.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // AndromoApplication counts the launches; the rate prompt shows once its conditions hold.
        if (savedInstanceState == null) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    /**
     * Runs after the screen's onCreate, when its views exist: hands the toolbar's colours to the
     * screen. The background is the theme's colorPrimary and the text colour comes from the
     * toolbar theme (R.attr.toolbar_theme), -1 without one.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int textColor = -1;
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A post to the window's view runs once the view is attached, so after the screen shows.
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu after the screen inflated its items. The base adds no items of
     * its own; the flag is false in every screen.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up starts the first parent screen, brought to the front of the task, and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent upIntent = new Intent();
                upIntent.setClassName(this, parents[0]);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
