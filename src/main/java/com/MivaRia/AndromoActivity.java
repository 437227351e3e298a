/*
 * Base activity for the app's screens that fixes the order of setup across the lifecycle. onCreate
 * lets the subclass choose a title bar and inflate its layout, enables Up for detail screens or
 * when ParentChecker finds a declared parent, and may tint the status bar. onPostCreate reads the
 * theme's toolbar colours and hands them to onToolbarSwatchReady. After each resume it posts a
 * task until onDelayedAdLoad has run once. Up in the menu starts the first declared parent.
 */
package com.MivaRia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the player screens. It sets the content view and the action bar up in onCreate, offers
 * Up navigation to a parent screen that can be reached, colours the screen from its theme once
 * the subclass has built its views, and asks the subclass once, after the first resume, to load
 * its ads late.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Answers whether one of an activity's parent class names names an activity of this app. */
	public static class ParentChecker {

		/** The style names the navigation look; every screen asks for "material". */
		public boolean isReachable(Activity activity, String style) {
			// The activity must be an AndromoActivity, or the cast throws ClassCastException.
			return findParent((AndromoActivity) activity) != null;
		}

		/** The first parent class name that is an activity declared in the manifest, or null. */
		static ComponentName findParent(AndromoActivity activity) {
			// Names are tried in array order, so the first declared one wins; an empty array gives
			// null.
			for (String name : activity.getParentClassNamesArray()) {
				ComponentName parent = new ComponentName(activity, name);
				try {
					// getActivityInfo throws NameNotFoundException for a component this package
					// does not declare, which is what separates a real parent from a stale name.
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				} catch (PackageManager.NameNotFoundException e) {
					// Not a declared activity of this app: try the next name.
				}
			}
			return null;
		}
	}

	/**
	 * Set only by the base onDelayedAdLoad; an override that does not call super leaves it false,
	 * and the ad load then repeats after every resume.
	 */
	private boolean delayedAdLoadDone;

	/** Inflates the screen's layout. */
	protected abstract void setContentView();

	/** True when the base colours the status bar from the theme. */
	protected abstract boolean getHandleCustomWindowColor();

	/** True when Up navigation leads somewhere. */
	protected abstract boolean isParentReachable();

	/**
	 * Candidate parent class names, searched in order by ParentChecker.findParent to find the Up
	 * target.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** A detail screen always offers Up. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// supportRequestWindowFeature must come before any content is set, so this precedes
		// setContentView.
		if (!isToolbarEnabled())
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView();
		// Read after the content view exists; it may be null when the screen has no action bar.
		ActionBar bar = getSupportActionBar();
		if (bar != null)
			bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		// setStatusBarColor exists only from Lollipop (API 21), so older devices keep the default
		// status bar.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
	}

	/** The subclass's views exist now, so the theme's toolbar colours are handed to it. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!isToolbarEnabled())
			return;
		// -1 stands for no text colour and stays so when resolveResourceId gives 0, which is taken
		// as no toolbar_theme.
		int textColor = -1;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
	}

	/** Toolbar colour and its text colour; -1 means none. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		ActionBar bar = getSupportActionBar();
		// -1 is also the ARGB int of opaque white, so that colour counts as none here; the base
		// does not use textColor.
		if (bar != null && swatchColor != -1)
			bar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(swatchColor));
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The checks are repeated inside the runnable because the screen may finish, or an earlier
		// posted run may set the flag, before this one runs.
		if (!delayedAdLoadDone)
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if (!delayedAdLoadDone && !isFinishing())
						onDelayedAdLoad();
				}
			});
	}

	/** Called once, after the first resume; subclasses load their ads here. */
	public void onDelayedAdLoad() {
		delayedAdLoadDone = true;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Completes the subclass's menu; the menu shows. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up goes to the parent screen; every other item is left to the subclass. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// With CLEAR_TOP, a copy of the parent already in the task is brought forward and the
			// screens above it are closed, rather than a new copy being stacked. When no parent is
			// found, Up only finishes this screen.
			ComponentName parent = ParentChecker.findParent(this);
			if (parent != null)
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
