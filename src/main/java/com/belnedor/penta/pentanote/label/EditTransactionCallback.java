/*
 * Copies the edit dialog's current text into the label's title and saves the label, inside the
 * transaction that EditClickListener opens.
 */
package com.belnedor.penta.pentanote.label;

import io.realm.Realm;

class EditTransactionCallback implements Realm.Transaction {
    final EditClickListener listener;

    EditTransactionCallback(EditClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute(Realm realm) {
        listener.label.setTitle(listener.editText.getText().toString());
        realm.copyToRealmOrUpdate(listener.label);
    }
}
