/*
 * The ChangeRecorder watcher fills undoStack with one Edit per text change. undo and redo move
 * Edits between the two stacks and write them back through replace, which sets restoring so the
 * watcher skips those writes. Both lists are used as stacks at their tail.
 */
package util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.LinkedList;

/**
 * Undo and redo for one EditText. Every change made while the field has focus (typing, pasting,
 * inserted text) is recorded as the text replaced at a start offset and the text that replaced it;
 * undo puts the old text back, redo the new one. Text set while the field is not focused, such as
 * the loaded note, is not recorded. A new edit clears the redo history.
 */
public class UndoRedoManager {

    /**
     * When the 101st edit is recorded the oldest one is dropped, so at most 100 undo steps remain.
     */
    private static final int MAX_HISTORY = 100;

    private final EditText editText;
    private final LinkedList<Edit> undoStack = new LinkedList<>();
    private final LinkedList<Edit> redoStack = new LinkedList<>();
    /** True while undo or redo changes the text, so that change is not recorded. */
    private boolean restoring = false;

    public UndoRedoManager(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(new ChangeRecorder());
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        Edit edit = undoStack.pollLast();
        if (edit == null)
            return;
        // E.g. typing "x" at offset 3 records Edit(3, "", "x"); undo replaces offsets 3 to 4 with
        // "", and redo replaces 3 to 3 with "x".
        replace(edit.start, edit.start + edit.after.length(), edit.before);
        redoStack.add(edit);
    }

    public void redo() {
        Edit edit = redoStack.pollLast();
        if (edit == null)
            return;
        replace(edit.start, edit.start + edit.before.length(), edit.after);
        undoStack.add(edit);
    }

    private void replace(int start, int end, CharSequence text) {
        Editable editable = editText.getText();
        // The flag is cleared in finally so a failing replace cannot leave recording switched off.
        restoring = true;
        try {
            editable.replace(start, Math.min(end, editable.length()), text);
        } finally {
            restoring = false;
        }
        // The cursor goes to the end of the restored text, clamped to the current length.
        editText.setSelection(Math.min(start + text.length(), editable.length()));
    }

    private static class Edit {
        final int start;
        final CharSequence before;
        final CharSequence after;

        Edit(int start, CharSequence before, CharSequence after) {
            this.start = start;
            this.before = before;
            this.after = after;
        }
    }

    private class ChangeRecorder implements TextWatcher {
        private CharSequence before;
        private boolean recording;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Decided once per change and kept for onTextChanged, which handles the same change
            // right after.
            recording = !restoring && editText.hasFocus();
            // The old text is copied now because s already holds the new text by the time
            // onTextChanged runs.
            if (recording)
                before = s.subSequence(start, start + count).toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!recording)
                return;
            undoStack.add(new Edit(start, this.before, s.subSequence(start, start + count).toString()));
            if (undoStack.size() > MAX_HISTORY)
                undoStack.removeFirst();
            // Any newly recorded change discards the redo path, which no longer fits the text.
            redoStack.clear();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
