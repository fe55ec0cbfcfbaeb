/*
 * Screen where the user types a problem report and hands it to an email app picked from a system
 * chooser. On creation it fills and tints the card header, reads the signed-in Firebase user and
 * logs a view event. Sending reads the text field and rejects an empty one with a toast. Otherwise
 * it builds a mailto intent whose body ends with the user's ID, then closes once the chooser has
 * started.
 */
package com.belnedor.penta.pentanote.feedback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.belnedor.penta.pentanote.R;

import app.util.LocaleContextWrapper;

public class BugReportActivity extends AppCompatActivity {

    private String emailSubject = "Feedback: " + "PentaNote v6.5.3-1";
    private EditText bugContentInput;
    /**
     * Read once in onCreate; null when no one is signed in, which leaves the ID line of the email
     * blank.
     */
    private FirebaseUser firebaseUser;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity attaches it, so resources and strings
        // resolve through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    public void onBackFeedback(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bug_report);

        initViews();

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        initAnalytics();
    }

    public void sendBugReport(View v) {

        String bugText = bugContentInput.getText().toString();
        
        // Only a fully empty field is rejected; the text is not trimmed, so a report of only
        // spaces is still sent.
        if (bugText.isEmpty()) {
            Toast.makeText(BugReportActivity.this, getResources().getString(R.string.bug_report_empty), Toast.LENGTH_SHORT).show();
        } else {
            launchEmailChooser(bugText);
        }
    }

    private void launchEmailChooser(String bugText) {
        String id = "";

        if (firebaseUser != null) {
            id = firebaseUser.getUid();
        }

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email;
        // recipient, subject and body travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.receiver_mail)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        // For a signed-out user, "Crash on save" becomes "Crash on save\nID: ".
        emailIntent.putExtra(Intent.EXTRA_TEXT, bugText + '\n' + "ID: " + id);

        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.title_dialog_bug_report)));
            // Finishing right after the chooser starts means this screen is gone when the user
            // comes back; if no activity can take the chooser, the exception is only printed and
            // the screen stays open with the text kept.
            finish();
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    private void logAnalyticsEvent(String buttonId, String event) {
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("btn_id", buttonId);
        firebaseAnalytics.logEvent(event, analyticsBundle);
    }

    private void applyStatusBarColor(int newColor) {
        Window window = getWindow();
        // The translucent status flag must be cleared and system bar backgrounds enabled, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(newColor);
        window.setNavigationBarColor(getResources().getColor(R.color.colorBackgroundSetting));
    }

    private void initViews() {
        CardView bugCard = findViewById(R.id.cardViewSetting);
        TextView title = findViewById(R.id.tv_card_header_title);
        ImageView logo = findViewById(R.id.imv_card_header_title);

        title.setText(getResources().getString(R.string.nav_menu_feedback));
        logo.setImageResource(R.drawable.ic_bug_report);

        bugContentInput = findViewById(R.id.et_bug_content);
        bugCard.setCardBackgroundColor(getResources().getColor(R.color.colorFeedback));
        bugCard.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rectangle starts 100 px above the view, so its top corners fall outside the
                // card and only the two bottom corners show the 100 px rounding.
                outline.setRoundRect(0, -100, view.getWidth(), view.getHeight(), 100);
            }
        });

        // Without clipping, the outline would only shape the shadow; this makes the card's content
        // follow the rounded bottom edge.
        bugCard.setClipToOutline(true);
        applyStatusBarColor(getResources().getColor(R.color.colorFeedback));
    }

    private void initAnalytics() {
        // Must run before logAnalyticsEvent, which uses this field.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        logAnalyticsEvent("view_feedback_activity", "ViewFeedbackActivity");
    }
}
