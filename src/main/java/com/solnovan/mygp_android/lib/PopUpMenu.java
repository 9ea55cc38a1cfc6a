/*
 * Popup menu built on the support library's menu classes and themed with the app's popup style.
 * The constructor creates the menu and its popup helper once and registers this object as the
 * callback of both. Item selections from the MenuBuilder go to the click listener, and closes
 * reported by the presenter go to the dismiss listener. Callers fill the menu through inflate or
 * getMenu before calling show, and can keep one int with it through setValues.
 */
package com.solnovan.mygp_android.lib;

import android.content.Context;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.support.v7.internal.view.SupportMenuInflater;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.internal.view.menu.MenuPopupHelper;
import android.support.v7.internal.view.menu.MenuPresenter;
import android.support.v7.internal.view.menu.SubMenuBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.solnovan.mygp_android.R;

public class PopUpMenu implements MenuBuilder.Callback, MenuPresenter.Callback {
    private int theValue;
    private Context mContext;
    private MenuBuilder mMenu;
    private View mAnchor;
    private MenuPopupHelper mPopup;
    private OnMenuItemClickListener mMenuItemClickListener;
    private OnDismissListener mDismissListener;

    public PopUpMenu(Context context, View anchor) {
        // Wrapping the context applies R.style.MyPopupMenu to everything built from mContext,
        // including inflated items and the popup itself.
        mContext = new ContextThemeWrapper(context, R.style.MyPopupMenu);
        mMenu = new MenuBuilder(mContext);
        mMenu.setCallback(this);
        mAnchor = anchor;
        mPopup = new MenuPopupHelper(mContext, mMenu, anchor);
        mPopup.setCallback(this);
    }

    public void setShowIcon(boolean show) {
        mPopup.setForceShowIcon(show);
    }

    /**
     * An int the caller can attach to the menu and read back later with getValues.
     */
    public void setValues(int v) {
        theValue = v;
    }

    public int getValues() {
        return theValue;
    }

    public Menu getMenu() {
        return mMenu;
    }

    public MenuInflater getMenuInflater() {
        // Each call builds a new inflater bound to the themed context.
        return new SupportMenuInflater(mContext);
    }

    public void inflate(int menuRes) {
        getMenuInflater().inflate(menuRes, mMenu);
    }

    public void show() {
        mPopup.show();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // Returns false when no listener is set, so the selection is reported as not handled.
        return (mMenuItemClickListener != null) ? mMenuItemClickListener.onMenuItemClick(item) : false;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {

    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // Runs when the popup closes; the dismiss listener receives this wrapper, not the
        // MenuBuilder.
        if (mDismissListener != null) {
            mDismissListener.onDismiss(this);
        }
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        // Returns true even when the submenu has no visible items and so no popup is shown; a
        // submenu with visible items opens at the same anchor as the main popup.
        if (subMenu == null)
            return false;

        if (subMenu.hasVisibleItems()) {
            MenuPopupHelper subPopup = new MenuPopupHelper(mContext, subMenu, mAnchor);
            subPopup.show();
        }

        return true;
    }

    public void onCloseSubMenu(SubMenuBuilder menu) {

    }

    public interface OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item);
    }

    public interface OnDismissListener {
        public void onDismiss(PopUpMenu menu);
    }
}
