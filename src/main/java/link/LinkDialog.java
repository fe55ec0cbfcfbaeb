/*
 * When OK is tapped, reads the address, the color choice and the underline box, adjusts the
 * address and hands all three to the listener, then closes. Cancel only closes. The views are
 * looked up in onCreate, so onClick and selectedColor rely on the sheet having been shown.
 */
package link;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belnedor.penta.pentanote.R;

/**
 * Bottom sheet asking for a link address, the link colour and whether the link is underlined. An
 * address without a scheme gets "https://"; an empty address keeps the sheet open.
 */
public class LinkDialog extends BottomSheetDialog implements View.OnClickListener {

    public interface OnLinkSelectedListener {
        void onLinkSelected(String url, int linkColor, boolean underline);
    }

    /**
     * May stay null; OK then closes the sheet without reporting anything.
     */
    private OnLinkSelectedListener listener;
    private EditText urlEdit;
    private RadioGroup colorGroup;
    private CheckBox underlineCheck;

    public LinkDialog(Context context) {
        super(context);
    }

    public void setOnLinkSelectedListener(OnLinkSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the checked radio button to a color resource. Any other id, including -1 when nothing
     * is checked, gives the default link color.
     */
    private int selectedColor() {
        int checked = colorGroup.getCheckedRadioButtonId();
        if (checked == R.id.radio_red_link_dialog)
            return getContext().getResources().getColor(R.color.colorLinkRed);
        if (checked == R.id.radio_green_link_dialog)
            return getContext().getResources().getColor(R.color.colorLinkGreen);
        return getContext().getResources().getColor(R.color.colorLink);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.card_ok_link_dialog) {
            String url = urlEdit.getText().toString().trim();
            if (url.isEmpty()) {
                urlEdit.setError(getContext().getResources().getString(R.string.error_empty_link));
                return;
            }
            if (!url.contains("://") && !url.startsWith("mailto:") && !url.startsWith("tel:"))
                url = "https://" + url;
            if (listener != null)
                listener.onLinkSelected(url, selectedColor(), underlineCheck.isChecked());
        }
        // Reached both for Cancel and after a link has been reported.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_link);
        urlEdit = findViewById(R.id.et_url_link_dialog);
        colorGroup = findViewById(R.id.radio_group_color_link_dialog);
        underlineCheck = findViewById(R.id.check_underline_link_dialog);
        CardView okCard = findViewById(R.id.card_ok_link_dialog);
        CardView cancelCard = findViewById(R.id.card_cancel_link_dialog);
        // One listener serves both cards, and onClick tells them apart by view id.
        okCard.setOnClickListener(this);
        cancelCard.setOnClickListener(this);
    }
}
