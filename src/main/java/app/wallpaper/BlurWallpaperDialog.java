/*
 * Bottom sheet with a seek bar that sets a wallpaper blur radius between 0 and maxBlurRadius,
 * shown as a percentage, and reports every change to a listener.
 */
package app.wallpaper;

import android.content.Context;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belnedor.penta.pentanote.R;

import java.util.Locale;

public class BlurWallpaperDialog extends BottomSheetDialog {

    public interface OnBlurChangedListener {
        void onBlurChanged(float blurRadius);
    }

    private OnBlurChangedListener listener;

    private String tag = BlurWallpaperDialog.class.getSimpleName();

    /**
     * Progress 100 maps to this radius; the percentage shown is the radius as a share of it.
     */
    private float maxBlurRadius = 25f;
    private float blurRadius;

    public BlurWallpaperDialog(Context context, float currentBlurRadius) {
        super(context);
        this.blurRadius = currentBlurRadius;
    }

    private void setupSeekBar() {
        SeekBar seekBar = findViewById(R.id.seek_bar_blur_wallpaper);
        TextView percentage = findViewById(R.id.tv_percentage_blur_wallpaper);

        // Radius to percent, truncated: 12.5 gives 50, and 12.6 gives 50.4, stored as 50. The
        // change listener is attached after this setProgress, so opening the dialog reports
        // nothing.
        int currentProgress = (int) ((blurRadius / maxBlurRadius) * 100);
        seekBar.setProgress(currentProgress);
        percentage.setText(String.format(Locale.US, "%d%%", currentProgress));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                percentage.setText(String.format(Locale.US, "%d%%", progress));
                // Percent back to radius: progress 40 gives 0.4 * 25 = 10. fromUser is ignored, so
                // every change is reported.
                float realBlur = (progress / 100f) * maxBlurRadius;

                if (listener != null) {
                    listener.onBlurChanged(realBlur);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur_wallapaper);
        setupSeekBar();
    }

    public void setOnBlurChangedListener(OnBlurChangedListener listener) {
        this.listener = listener;
    }
}
