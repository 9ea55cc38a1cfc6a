/*
 * Popup menu whose items live in its own MenuBuilder instead of the platform menu. getMenu hands
 * out that builder, and each show call builds a fresh support MenuPopupHelper over it and applies
 * the icon flag.
 */
package com.solnovan.mygp_android.lib;

import android.content.Context;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.internal.view.menu.MenuPopupHelper;
import android.view.View;
import android.widget.PopupMenu;

public class CustomPopupMenu extends PopupMenu {

    Context c;
    MenuPopupHelper menuPopupHelper;
    MenuBuilder mBuilder;
    View anchorView;
    boolean showIcon;

	public CustomPopupMenu(Context context, View anchor) {
		super(context, anchor);

        c = context;
        anchorView = anchor;
        showIcon = false;

        mBuilder = new MenuBuilder(context);

	}

	@Override
	public MenuBuilder getMenu() {
		return mBuilder;
	}

	@Override
	public void show() {
        menuPopupHelper = new MenuPopupHelper(c, mBuilder, anchorView);
        menuPopupHelper.setForceShowIcon(showIcon);
        menuPopupHelper.show();
	}

    /**
     * Takes effect only at the next show, because the flag is read when the helper is built.
     */
    public void setShowIcon(boolean si){
        showIcon = si;
    }

}
