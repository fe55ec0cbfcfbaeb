/*
 * Adds nothing but the theme choice. The dark-mode flag is read once, when the adapter is built,
 * so a later change to the setting needs a new adapter.
 */
package com.belnedor.penta.pentanote.editor;

import android.content.Context;

import app.util.AppHelper;
import model.CheckListItem;

import io.realm.Realm;
import io.realm.RealmList;

/**
 * The rows of the older checklist screen: the main checklist rows, with the text in the colours of
 * the app's dark-mode setting.
 */
public class CheckListAdapter extends adapter.CheckListAdapter {

    public CheckListAdapter(Context context, RealmList<CheckListItem> items, Realm realm, boolean readOnly) {
        super(context, items, realm, readOnly, AppHelper.isDarkModeEnabled(context));
    }
}
