/*
 * Base for every screen, with the order of setup fixed by onCreate: the framework's onCreate, then
 * the subclass layout, then the action bar. The subclass onCreate resumes only after all of this
 * returns, so its views and bar are already set up. Subclasses change behaviour by overriding the
 * boolean hooks, not by touching the bar. onPostCreate runs after the subclass onCreate and
 * reports the toolbar colour to onToolbarSwatchReady. onOptionsItemSelected turns the up arrow
 * into finish(). ThemeChecker is a separate static helper that matches theme names and uses none
 * of the activity's state.
 */
package com.velvevex.sidhumoosewala;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Superclass of the screens. It sets the screen's content view first thing in onCreate, so a
 * screen can look up its views right after super.onCreate, and drives the action bar from the
 * screen's answers to isToolbarEnabled and isParentReachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        // Null when the theme provides no action bar; then neither hook has any effect.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (!this.isToolbarEnabled()) {
                actionBar.hide();
            }
            // Applied even when the bar is hidden, so a later show() keeps the up arrow setting.
            actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
    }

    /**
     * The toolbar colour is handed over once the screen's onCreate has built its views: the
     * theme's colorPrimary as the window colour, and Color.WHITE (no swatch) as the swatch.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.isToolbarEnabled()) {
            // Skipped when the toolbar is disabled, so a subclass receives colours only for a
            // visible bar; the second argument is always Color.WHITE here.
            this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), Color.WHITE);
        }
    }

    /**
     * Sets the screen's layout; called once from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Sets the title shown in the action bar.
     */
    protected void setToolbarTitle(int titleRes) {
        // Sets the activity title, which getActivityTitleForAnalytics reads back, and also the
        // bar's title directly when a bar exists.
        this.setTitle(titleRes);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Finishes the menu a screen has inflated. The base adds no items of its own, so the flag
     * (the screens pass false) changes nothing; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Delegates to the framework's one-argument method; the inflater and the flag are not
        // used.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up button (shown when isParentReachable) leaves the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the up arrow; finish() returns to
        // whichever screen started this one rather than to a fixed parent.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for a screen to load its ads again; the base loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook called with the toolbar's window colour and an icon swatch; Color.WHITE means none.
     */
    protected void onToolbarSwatchReady(int windowColor, int swatch) {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(this.getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // Uses the runtime subclass, so each screen reports its own class name without overriding
        // this.
        return this.getClass().getSimpleName();
    }

    /**
     * True when the screen colours the window itself; the base never colours it.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens this one can be opened from; none by default.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * True for a screen that shows one item of a list; the base treats both kinds alike.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True shows the up button in the action bar.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * False hides the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Tells whether an activity's theme belongs to a family of themes.
     */
    public static class ThemeChecker {

        /**
         * True when the name of the context's theme (the activity's own, else the app's)
         * contains family, ignoring case, such as "material" in "Theme.Material.Light".
         */
        public boolean hasTheme(Context context, String family) {
            // The application theme is the fallback for a context that is not an activity and for
            // an activity whose lookup fails.
            int themeRes = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    ActivityInfo info = context.getPackageManager()
                            .getActivityInfo(((Activity) context).getComponentName(), 0);
                    // getThemeResource gives the activity's own theme, or the application's when
                    // the activity declares none.
                    themeRes = info.getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: the app's theme applies.
                }
            }

            // 0 means there is no theme resource at all, and getResourceEntryName would throw for
            // it.
            if (themeRes == 0) {
                return false;
            }

            // The entry name has no package or type prefix; Locale.US keeps the lower-casing
            // independent of the device language, for example Turkish dotted and dotless i.
            String name = context.getResources().getResourceEntryName(themeRes);
            return name.toLowerCase(Locale.US).contains(family.toLowerCase(Locale.US));
        }
    }
}
