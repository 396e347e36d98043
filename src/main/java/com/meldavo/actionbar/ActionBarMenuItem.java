/*
 * Wraps one platform menu item so that every setter returns the wrapper, which lets a screen
 * configure an item in a single chain of calls; it also adds a setter that tints an icon loaded
 * from a resource. Getters and most setters pass straight to the wrapped item. Show-as-action, the
 * action view and its expansion go through MenuItemCompat instead of the item's own methods. The
 * wrapper holds no state of its own, so several wrappers over one item all read and change that
 * same item.
 */
package com.meldavo.actionbar;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An options-menu item whose setters return the item itself, so calls can be chained; the action
 * view and its expansion go through MenuItemCompat (support action views).
 */
public class ActionBarMenuItem implements MenuItem {

    /**
     * The real item; every getter reads from it, so the wrapper never holds a stale copy.
     */
    private final MenuItem item;
    /**
     * Used only by the tinting setIcon to load the drawable resource.
     */
    private final Context context;

    public ActionBarMenuItem(MenuItem item, Context context) {
        this.item = item;
        this.context = context;
    }

    /** Icon drawn in the given colour. */
    public ActionBarMenuItem setIcon(int iconRes, int color) {
        // mutate gives this drawable its own state, so the colour filter below does not tint every
        // other use of the same resource, which would otherwise share one constant state.
        Drawable icon = ContextCompat.getDrawable(context, iconRes).mutate();
        // SRC_IN keeps the icon's alpha shape and replaces its colours with the given one, so a
        // multicoloured icon comes out as a single-colour silhouette; color is an ARGB int, not a
        // resource id.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
        return this;
    }

    /**
     * Registers the listener through MenuItemCompat, which takes the support listener type; the
     * overridden setOnActionExpandListener below takes the platform listener and sets it on the
     * item directly.
     */
    public ActionBarMenuItem setOnActionExpandListenerCompact(MenuItemCompat.OnActionExpandListener listener) {
        MenuItemCompat.setOnActionExpandListener(item, listener);
        return this;
    }

    @Override
    public int getItemId() {
        return item.getItemId();
    }

    @Override
    public int getGroupId() {
        return item.getGroupId();
    }

    @Override
    public int getOrder() {
        return item.getOrder();
    }

    @Override
    public ActionBarMenuItem setTitle(CharSequence title) {
        item.setTitle(title);
        return this;
    }

    @Override
    public ActionBarMenuItem setTitle(int title) {
        item.setTitle(title);
        return this;
    }

    @Override
    public CharSequence getTitle() {
        return item.getTitle();
    }

    @Override
    public ActionBarMenuItem setTitleCondensed(CharSequence title) {
        item.setTitleCondensed(title);
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        return item.getTitleCondensed();
    }

    @Override
    public ActionBarMenuItem setIcon(Drawable icon) {
        item.setIcon(icon);
        return this;
    }

    @Override
    public ActionBarMenuItem setIcon(int iconRes) {
        item.setIcon(iconRes);
        return this;
    }

    @Override
    public Drawable getIcon() {
        return item.getIcon();
    }

    @Override
    public ActionBarMenuItem setIntent(Intent intent) {
        item.setIntent(intent);
        return this;
    }

    @Override
    public Intent getIntent() {
        return item.getIntent();
    }

    @Override
    public ActionBarMenuItem setShortcut(char numericChar, char alphaChar) {
        item.setShortcut(numericChar, alphaChar);
        return this;
    }

    @Override
    public ActionBarMenuItem setNumericShortcut(char numericChar) {
        item.setNumericShortcut(numericChar);
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return item.getNumericShortcut();
    }

    @Override
    public ActionBarMenuItem setAlphabeticShortcut(char alphaChar) {
        item.setAlphabeticShortcut(alphaChar);
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return item.getAlphabeticShortcut();
    }

    @Override
    public ActionBarMenuItem setCheckable(boolean checkable) {
        item.setCheckable(checkable);
        return this;
    }

    @Override
    public boolean isCheckable() {
        return item.isCheckable();
    }

    @Override
    public ActionBarMenuItem setChecked(boolean checked) {
        item.setChecked(checked);
        return this;
    }

    @Override
    public boolean isChecked() {
        return item.isChecked();
    }

    @Override
    public ActionBarMenuItem setVisible(boolean visible) {
        item.setVisible(visible);
        return this;
    }

    @Override
    public boolean isVisible() {
        return item.isVisible();
    }

    @Override
    public ActionBarMenuItem setEnabled(boolean enabled) {
        item.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return item.isEnabled();
    }

    @Override
    public boolean hasSubMenu() {
        return item.hasSubMenu();
    }

    @Override
    public SubMenu getSubMenu() {
        return item.getSubMenu();
    }

    @Override
    public ActionBarMenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        item.setOnMenuItemClickListener(menuItemClickListener);
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return item.getMenuInfo();
    }

    /**
     * The interface fixes this method to return void, so it cannot chain; setShowAsActionFlags
     * below does the same through MenuItemCompat and returns the wrapper.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
        MenuItemCompat.setShowAsAction(item, actionEnum);
    }

    @Override
    public ActionBarMenuItem setShowAsActionFlags(int actionEnum) {
        MenuItemCompat.setShowAsAction(item, actionEnum);
        return this;
    }

    /**
     * getActionView reads back the view set here through the same MenuItemCompat path, and the
     * expand and collapse methods below act on it.
     */
    @Override
    public ActionBarMenuItem setActionView(View view) {
        MenuItemCompat.setActionView(item, view);
        return this;
    }

    @Override
    public ActionBarMenuItem setActionView(int resId) {
        MenuItemCompat.setActionView(item, resId);
        return this;
    }

    @Override
    public View getActionView() {
        return MenuItemCompat.getActionView(item);
    }

    /**
     * The action provider, unlike the action view, is set on the item directly and not through
     * MenuItemCompat.
     */
    @Override
    public ActionBarMenuItem setActionProvider(ActionProvider actionProvider) {
        item.setActionProvider(actionProvider);
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return item.getActionProvider();
    }

    @Override
    public boolean expandActionView() {
        return MenuItemCompat.expandActionView(item);
    }

    @Override
    public boolean collapseActionView() {
        return MenuItemCompat.collapseActionView(item);
    }

    @Override
    public boolean isActionViewExpanded() {
        return MenuItemCompat.isActionViewExpanded(item);
    }

    /**
     * Sets the platform listener on the item directly, whereas setOnActionExpandListenerCompact
     * registers a support listener through MenuItemCompat; both return the wrapper.
     */
    @Override
    public ActionBarMenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        item.setOnActionExpandListener(listener);
        return this;
    }
}
