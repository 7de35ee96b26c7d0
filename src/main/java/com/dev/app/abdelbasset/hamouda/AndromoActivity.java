package com.dev.app.abdelbasset.hamouda;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content, the action bar's Up button and hands the
 * toolbar colour to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent screen to go Up to. */
	public static class ParentChecker {
		/** True when one of the activity's parent class names is an activity this app declares. */
		public boolean isParentReachable(Activity activity, String theme) {
			// The cast below requires an AndromoActivity. The theme argument is not read.
			PackageManager pm = activity.getPackageManager();
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					// A class name the manifest does not declare throws NameNotFoundException, and
					// the first declared name ends the search.
					pm.getActivityInfo(new ComponentName(activity, name), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not declared here: try the next name
				}
			}
			// An empty name array also gives false.
			return false;
		}
	}

	/** Calls setContentView with the screen's layout. */
	protected abstract void setContentView();

	/** True when the screen colours its window itself; this base leaves the window as themed. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** Class names of the screens that may be this one's parent. */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Receives the toolbar colour once the screen is set up, and the action bar divider colour
	 * (-1: none, the screen picks its own).
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int actionBarDividerColor);

	/** Hook for screens to (re)load their ads; the stand-in AdManager has nothing to load here. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content is set before subclasses' onCreate continues, so their view lookups after super
		// find the layout.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// Up is shown only when a parent screen is declared. Pressing it finishes this
				// screen.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// after the subclass's onCreate, so the views it inflated can take the colour
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		}
	}

	/** The screens' menu hook; this base adds no items of its own. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		// withBaseItems is not read. The base menu result is returned as is.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the screen instead of starting a parent, so the user returns to whatever is
		// below on the back stack.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
