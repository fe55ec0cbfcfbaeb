/*
 * Positive-button handler for the label edit dialog: when pressed, it runs an
 * EditTransactionCallback in the adapter's realm, and that callback reads the label and text field
 * stored here.
 */
package com.belnedor.penta.pentanote.label;

import android.content.DialogInterface;
import android.widget.EditText;

import model.Label;

class EditClickListener implements DialogInterface.OnClickListener {
    final EditText editText;
    final Label label;
    final LabelAdapter adapter;

    EditClickListener(LabelAdapter adapter, Label label, EditText editText) {
        this.adapter = adapter;
        this.label = label;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        adapter.realm.executeTransaction(new EditTransactionCallback(this));
    }
}
