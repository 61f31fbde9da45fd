/*
 * Base activity for the app's screens. onCreate sets up connectivity checking, has the subclass
 * set its layout through the no-argument setContentView() hook, and installs the Toolbar as the
 * action bar when the subclass enables it. The Up arrow is shown only when the subclass reports a
 * reachable parent. Pressing it looks up the parent through NavigationHelper, which takes the
 * first class name in getParentClassNamesArray() that resolves to an activity of this app. The
 * other abstract hooks and the empty callbacks are left for subclasses to supply.
 */
package com.zalmeno.didikempot.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, puts up
 * the Toolbar and handles Up navigation to the first parent screen that the app holds.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's parent screen can be reached: true when one of the class names
	 * in its getParentClassNamesArray() is an activity of this app.
	 */
	static class NavigationHelper {

		/**
		 * The style argument is not used; the answer rests only on whether getParentComponent
		 * finds a component.
		 */
		boolean isReachable(Activity activity, String style) {
			return getParentComponent(activity) != null;
		}

		/**
		 * Names are tried in array order and the first that PackageManager resolves wins. For
		 * example, with ["x.Missing", "x.Main"], the first lookup throws NameNotFoundException and
		 * the second returns its component. Returns null when the activity is not an
		 * AndromoActivity, when the array is null, or when no name resolves.
		 */
		ComponentName getParentComponent(Activity activity) {
			if (!(activity instanceof AndromoActivity)) return null;
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			if (classNames == null) return null;
			PackageManager packageManager = activity.getPackageManager();
			for (String className : classNames) {
				// Building the ComponentName from the activity binds the class name to this app's
				// package, so only activities declared by this app can match.
				ComponentName component = new ComponentName(activity, className);
				try {
					packageManager.getActivityInfo(component, 0);
					return component;
				} catch (PackageManager.NameNotFoundException e) {
					// Not an activity of this app; try the next one.
				}
			}
			return null;
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityChecker.init(this);
		// Must run before findViewById below; otherwise the toolbar view does not exist yet and
		// the action bar is never set.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/** Once the views exist, hands the toolbar colour to the screen; -1 lets it use the theme's. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) onToolbarSwatchReady(ThemeColors.getColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			// Falls back to the window title when there is no support action bar, that is, when
			// the toolbar is disabled or absent from the layout.
			setTitle(titleResId);
		}
	}

	/** Lets the framework add its items; the screen's own menu is already inflated. */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
		// The superclass result is ignored; whether the menu shows depends only on showMenu.
		super.onCreateOptionsMenu(menu);
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the parent forward and
			// finishes the screens above it. finish() runs whether or not a parent was found, so
			// Up always closes this screen.
			ComponentName parent = new NavigationHelper().getParentComponent(this);
			if (parent != null) {
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when an ad may be loaded late; the screens load their banner again. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar's colours: its background and the colour for its text (-1 = none). */
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
	}
}
