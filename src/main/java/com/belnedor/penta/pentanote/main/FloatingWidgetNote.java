/*
 * onCreate adds one ImageView to the window manager as an overlay window, and onDestroy removes
 * it. The static running flag is set only after the view is added and cleared on destroy, so other
 * screens can check for the button without binding. The service cannot be bound, because onBind
 * returns null.
 */
package com.belnedor.penta.pentanote.main;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.text.EditorActivity;

import app.util.AppHelper;

/**
 * A small new-note button that floats over other apps while this service runs; a tap opens a new
 * note in the editor. The editors stop the service when they open, after asking isRunning.
 */
public class FloatingWidgetNote extends Service {

    /**
     * The flag is static, so it describes only this process and starts as false in a new one.
     */
    private static boolean running = false;

    private WindowManager windowManager;
    private ImageView floatingView;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without the "draw over other apps" permission no window can be shown.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        // 56 dp in pixels, used for both sides of the square window.
        int size = AppHelper.dpToPx(this, 56);
        floatingView = new ImageView(this);
        floatingView.setImageResource(R.drawable.ic_add_note);
        floatingView.setBackgroundColor(getResources().getColor(R.color.colorLink));
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context, not from an activity.
                startActivity(new Intent(FloatingWidgetNote.this, EditorActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath. TRANSLUCENT lets the
        // transparent parts of the button show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);
        running = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // floatingView is null when onCreate stopped early for lack of permission, and then there
        // is no view to remove.
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }
        running = false;
        super.onDestroy();
    }
}
