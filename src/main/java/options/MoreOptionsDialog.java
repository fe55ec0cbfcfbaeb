/*
 * In onCreate, wires each row id in OPTION_VIEWS to onClick. A tapped row is reported to the
 * listener as its index in that array.
 */
package options;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belnedor.penta.pentanote.R;

/**
 * The editor's "more" bottom sheet. Each row reports its option number and closes the sheet:
 * 0 speech to text, 1 template, 2 labels, 3 QR code, 4 share, 5 export, 6 delete.
 */
public class MoreOptionsDialog extends BottomSheetDialog implements View.OnClickListener {

    public interface OnOptionSelectedListener {
        void onOptionSelected(int option);
    }

    /**
     * The option number is the index in this array, so reordering it changes what every caller
     * receives; for example, the delete row is index 6.
     */
    private static final int[] OPTION_VIEWS = {
            R.id.row_speech_more_options,
            R.id.row_template_more_options,
            R.id.row_labels_more_options,
            R.id.row_qr_code_more_options,
            R.id.row_share_more_options,
            R.id.row_export_more_options,
            R.id.row_delete_more_options
    };

    private OnOptionSelectedListener listener;

    public MoreOptionsDialog(Context context) {
        super(context);
    }

    public void setOptionListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Dismissed first, so the sheet closes even when no listener is set or the id matches no
        // row.
        dismiss();
        for (int option = 0; option < OPTION_VIEWS.length; option++) {
            if (OPTION_VIEWS[option] == view.getId() && listener != null)
                listener.onOptionSelected(option);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_more_options);
        // The layout must contain every id in the array; otherwise findViewById returns null and
        // this line throws.
        for (int id : OPTION_VIEWS)
            findViewById(id).setOnClickListener(this);
    }
}
