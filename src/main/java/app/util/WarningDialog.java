/*
 * Bottom-sheet dialog with a title, a message, an icon and an OK card that closes it. The
 * constructor only stores the values. onCreate inflates bottom_warning_dialog and then calls init,
 * which binds those values to the views and wires the dismiss click. The layout must contain every
 * id that init looks up.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belnedor.penta.pentanote.R;

public class WarningDialog extends BottomSheetDialog {

    private String title, message;
    private int iconId;

    /**
     * iconId must be a drawable resource id, because setImageResource uses it as one.
     */
    public WarningDialog(Context context, String title, String message, int iconId) {
        super(context);
        this.title = title;
        this.message = message;
        this.iconId = iconId;
    }

    private void init() {
        // findViewById only works after setContentView, so this must run after the layout is set
        // in onCreate, or every view here is null.
        TextView textTitle = findViewById(R.id.tv_title_warning_dialog),
                 textMessage = findViewById(R.id.tv_message_warning_dialog);
        ImageView imageIcon = findViewById(R.id.imv_warning_dialog);
        CardView cardOk = findViewById(R.id.card_ok_warning_dialog);

        textTitle.setText(title);
        textMessage.setText(message);
        imageIcon.setImageResource(iconId);

        cardOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set here rather than in the constructor, and init depends on it
        // being set first.
        setContentView(R.layout.bottom_warning_dialog);

        init();
    }
}
