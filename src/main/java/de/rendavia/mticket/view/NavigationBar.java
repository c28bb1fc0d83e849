/*
 * Controls the bottom navigation bar of an activity and parts of its action bar: a primary button,
 * two journey planner buttons, a hint text, a divider, and the elevation or shadow of both bars.
 * All views are looked up by id in the activity at construction. The activity's layout and support
 * action bar must therefore already be set at that point, because the constructor also sets the
 * title. A handful of core methods do the work, and most other public methods are aliases that
 * delegate to them unchanged.
 */
package de.rendavia.mticket.view;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

import java.util.Locale;

/**
 * Helper for handling the bottom navigation bar of an Activity.
 */
public final class NavigationBar {

	/**
	 * Used for the support action bar, for string and drawable resources, and for the toolbar
	 * looked up in setMenuVisible.
	 */
	private final AppCompatActivity activity;

	private final ViewGroup navigationContainer;

	/**
	 * Only its foreground is touched: it holds the action bar shadow drawable on devices below API
	 * 21, where view elevation is unavailable.
	 */
	private final FrameLayout frame;

	private final Button primaryButton;

	private final Button journeyPlannerButton;

	private final Button secondaryJourneyPlannerButton;

	/**
	 * May be absent from the layout; every use checks it for null.
	 */
	private final View divider;

	private final TextView hintText;

	private boolean flag = false;

	/**
	 * @param activity Activity
	 * @param frame {@link FrameLayout}
	 */
	public NavigationBar(@NonNull final AppCompatActivity activity, @NonNull final FrameLayout frame) {
		this.activity = activity;
		this.frame = frame;

		navigationContainer = (ViewGroup) activity.findViewById(R.id.tickeos_navigation);
		primaryButton = (Button) activity.findViewById(R.id.tickeos_navigation_button);

		journeyPlannerButton = (Button) activity.findViewById(R.id.tickeos_navigation_button_journey_planner);
		secondaryJourneyPlannerButton = (Button) activity.findViewById(R.id.tickeos_navigation_button_secondary_journey_planner);
		hintText = (TextView) activity.findViewById(R.id.bottom_navigation_hint_text);

		// Both journey planner buttons start hidden and the title empty, while the primary button
		// keeps whatever visibility the layout declares.
		setJourneyPlannerVisibility(View.GONE);
		setSecondaryJourneyPlannerVisibility(View.GONE);

		divider = activity.findViewById(R.id.tickeos_divider);
		setTitle("");
	}

	/**
	 * Hides the entire navigation bar.
	 */
	public final void hide() {
		navigationContainer.setVisibility(View.GONE);
	}

	/**
	 * Show the navigation bar if it was hidden.
	 */
	public final void show() {
		navigationContainer.setVisibility(View.VISIBLE);
		// Showing the bar also restores the divider and the bar's elevation, which undoes any
		// earlier hideDivider.
		showDivider();
	}

	/**
	 * Set the action bar title from a string resource.
	 * @param titleId string resource
	 */
	public final void setTitleRes(final int titleId) {
		setTitle(activity.getString(titleId));
	}

	public final void setTitle(CharSequence title) {
		// Uppercasing uses the German locale, so case mapping follows German rules rather than the
		// device default.
		if (BackendManager.getActiveBackend().hasTitleTextAllCaps()) {
			title = title.toString().toUpperCase(Locale.GERMANY);
		}
		//noinspection ConstantConditions
		activity.getSupportActionBar().setTitle(title);
	}

	/**
	 * Set visible button and add a onclick listener.
	 *
	 * @param title Title of the button
	 * @param listener {@link OnClickListener}
	 */
	public final void setPrimaryButton(final String title, final OnClickListener listener) {
		// The content description ends up equal to the title, so accessibility services announce
		// the same text the button shows.
		primaryButton.setVisibility(View.VISIBLE);
		primaryButton.setText(title);

		primaryButton.setContentDescription(null);
		primaryButton.setOnClickListener(listener);
		primaryButton.setContentDescription(title);
	}

	public final void setPrimaryButtonText(String title) {
		primaryButton.setText(title);
	}

	/**
	 * Sets the same Listener for primary and secondary JourneyPlanner button.
	 * @param listener Listener
	 */
	public final void setJourneyPlannerListener(final OnClickListener listener) {
		journeyPlannerButton.setOnClickListener(listener);
		secondaryJourneyPlannerButton.setOnClickListener(listener);
	}

	/**
	 * Hide the primary button
	 */
	public final void hidePrimaryButton() {
		// Dropping the listener means a later showActionButton or setButtonsVisible(true) shows a
		// button that does nothing until setPrimaryButton is called again.
		primaryButton.setOnClickListener(null);
		primaryButton.setVisibility(View.GONE);
	}

	public final void setJourneyPlannerVisibility(final int visibility) {
		journeyPlannerButton.setVisibility(visibility);
	}

	public final void setSecondaryJourneyPlannerVisibility(final int visibility) {
		secondaryJourneyPlannerButton.setVisibility(visibility);
	}

	public final void setPrimaryButtonEnabled(boolean enabled) {
		primaryButton.setEnabled(enabled);
	}

	/**
	 * Hides the divider and removes the elevation of the navigation bar.
	 */
	@TargetApi(21)
	public final void hideDivider() {
		if (divider != null) {
			divider.setVisibility(View.GONE);
		}

		// Elevation exists only from API 21 on; below that, only the divider is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			navigationContainer.setElevation(0f);
		}
	}

	/**
	 * Shows the divider and restores the elevation of the navigation bar.
	 */
	@TargetApi(21)
	public final void showDivider() {
		if (divider != null) {
			divider.setVisibility(View.VISIBLE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The elevation is read as whole pixels, rounded from the dimension resource by
			// getDimensionPixelSize.
			final float navigationElevation = navigationContainer.getResources().getDimensionPixelSize(R.dimen.tickeos_nav_elevation);
			navigationContainer.setElevation(navigationElevation);
		}
	}

	public final void removeBarElevation() {
		// The action bar is changed only above API 21 and the frame foreground only below it; on
		// API 21 itself neither branch runs and the call changes nothing.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			//noinspection ConstantConditions
			activity.getSupportActionBar().setElevation(0.0f);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			frame.setForeground(null);
		}
	}

	public final void restoreBarElevation() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			@SuppressWarnings("ConstantConditions") final Resources resources = this.activity.getResources();
			// Unlike showDivider, this uses the unrounded float value of the dimension.
			activity.getSupportActionBar().setElevation(resources.getDimension(R.dimen.tickeos_actionbar_elevation));
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			@SuppressWarnings("deprecation")
			final Drawable shadowDrawable = activity.getResources().getDrawable(R.drawable.ab_solid_shadow_holo);
			frame.setForeground(shadowDrawable);
		}
	}

	public final void setHint(String hint) {
		// The transition is started on the hint's parent before the change, so the hint appearing
		// or disappearing is animated within that container.
		TransitionManager.beginDelayedTransition((ViewGroup) hintText.getParent());
		// Null and empty both hide the hint and clear its text, so old text is not shown again
		// when the hint is next made visible with a new value.
		if ((hint == null) || "".equals(hint)) {
			hintText.setVisibility(View.GONE);
			hintText.setText("");
		} else {
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(hint);
		}
	}

	public final void setTitle(final int titleId) {
		setTitleRes(titleId);
	}

	public final void setTitleResource(final int titleId) {
		setTitleRes(titleId);
	}

	/**
	 * Back to the default state of a screen: bar shown, no buttons, no hint.
	 */
	public final void reset() {
		// Showing also restores the divider. Clearing the buttons removes the primary button's
		// listener, and the null hint hides the hint text.
		show();
		clearButtons();
		setHint(null);
	}

	/**
	 * Hides the primary and both journey planner buttons.
	 */
	public final void clearButtons() {
		hidePrimaryButton();
		setJourneyPlannerVisibility(View.GONE);
		setSecondaryJourneyPlannerVisibility(View.GONE);
	}

	public final void resetButtons() {
		clearButtons();
	}

	public final void hideActions() {
		clearButtons();
	}

	public final void setActionButton(final String title, final OnClickListener listener) {
		setPrimaryButton(title, listener);
	}

	public final void setButton(final String title, final OnClickListener listener) {
		setPrimaryButton(title, listener);
	}

	public final void addButton(final String title, final OnClickListener listener) {
		setPrimaryButton(title, listener);
	}

	/**
	 * Relabels the primary button, keeping its listener.
	 */
	public final void addButton(final String title) {
		setPrimaryButtonText(title);
	}

	public final void setActionButtonEnabled(boolean enabled) {
		setPrimaryButtonEnabled(enabled);
	}

	public final void setNextEnabled(boolean enabled) {
		setPrimaryButtonEnabled(enabled);
	}

	public final void setEnabled(boolean enabled) {
		setPrimaryButtonEnabled(enabled);
	}

	/**
	 * Enables the primary button while true; callers pass false while a request is running.
	 */
	public final void setBusy(boolean enabled) {
		setPrimaryButtonEnabled(enabled);
	}

	/**
	 * Unlike the setPrimaryButtonEnabled aliases, this toggles all three buttons, including both
	 * journey planner buttons.
	 */
	public final void setNavigationEnabled(boolean enabled) {
		primaryButton.setEnabled(enabled);
		journeyPlannerButton.setEnabled(enabled);
		secondaryJourneyPlannerButton.setEnabled(enabled);
	}

	public final void showActionButton() {
		primaryButton.setVisibility(View.VISIBLE);
	}

	public final void hideActionButton() {
		hidePrimaryButton();
	}

	public final void setButtonsVisible(boolean visible) {
		// Toggles only the primary button's visibility; unlike hidePrimaryButton, hiding through
		// here keeps its listener.
		primaryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The journey planner buttons: left is the small one beside the primary button, right the
	 * secondary one; both get the listener.
	 */
	public final void addRightButton(final OnClickListener listener) {
		setJourneyPlannerListener(listener);
	}

	public final void setLeftVisibility(final int visibility) {
		setJourneyPlannerVisibility(visibility);
	}

	public final void setRightVisibility(final int visibility) {
		setSecondaryJourneyPlannerVisibility(visibility);
	}

	public final void setInfoText(String text) {
		setHint(text);
	}

	public final void setHintText(String text) {
		setHint(text);
	}

	public final void hideNavigation() {
		hide();
	}

	public final void hideNavigationBar() {
		hide();
	}

	public final void showNavigationBar() {
		show();
	}

	public final void setVisible(boolean visible) {
		if (visible) {
			show();
		} else {
			hide();
		}
	}

	public final void showToolbarShadow() {
		restoreBarElevation();
	}

	public final void hideToolbarShadow() {
		removeBarElevation();
	}

	public final void showBackButton() {
		//noinspection ConstantConditions
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public final void enableBackNavigation() {
		showBackButton();
	}

	/**
	 * Lets the activity rebuild the toolbar menu for the current screen.
	 */
	public final void refresh() {
		// Invalidating makes the activity run its options menu callbacks again, which may recreate
		// the items that hideMenu or showMenu changed.
		activity.supportInvalidateOptionsMenu();
	}

	public final void apply() {
		refresh();
	}

	public final void updateNavigation() {
		refresh();
	}

	public final void hideMenu() {
		setMenuVisible(false);
	}

	public final void showMenu() {
		setMenuVisible(true);
	}

	private void setMenuVisible(boolean visible) {
		// The toolbar is looked up on every call; if no view has that id, nothing happens.
		final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tickeos_toolbar);
		if (toolbar != null) {
			final Menu menu = toolbar.getMenu();
			// Only items present at the time of the call are changed, each visited by index.
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(visible);
			}
		}
	}
}
