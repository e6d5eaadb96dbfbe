package com.NorreVio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: the subclass sets its layout, and the layout's toolbar becomes
 * the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the colours taken from the toolbar's artwork, -1 for none.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
    }

    /**
     * Called when ads may load after the screen has shown.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The subclass has inflated its own menu; true shows it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return true;
    }

    /**
     * Tells which parent screens Up can lead to.
     */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent classes, other than itself, is an activity of
         * this app.
         */
        public boolean isReachable(Activity activity, String style) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents != null) {
                for (String parent : parents) {
                    if (!parent.equals(activity.getClass().getName())) {
                        try {
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                            return true;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not an activity of this app
                        }
                    }
                }
            }
            return false;
        }
    }
}
