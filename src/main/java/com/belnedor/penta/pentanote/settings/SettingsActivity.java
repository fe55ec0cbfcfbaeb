/*
 * Shows the app's settings screen as an eight-row list in which each row's meaning is fixed by its
 * position, shared by settingIcons, the switch in onSettingClick and SettingsAdapter.bindRow.
 * onCreate opens six preference files, builds the adapter over them, and then checks biometric
 * support, which decides what the fingerprint row does. Taps come back through onSettingClick:
 * most rows open another screen, row 5 flips dark mode and resets the stored colors, and row 6
 * runs a biometric prompt whose success inverts the stored flag. After the language screen reports
 * a change, the activity restarts itself. The adapter is detached in onStop and reattached in
 * onResume, so every row rebinds from the stored values.
 */
package com.belnedor.penta.pentanote.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.settings.about.AboutActivity;
import com.belnedor.penta.pentanote.settings.background.BackgroundSettingActivity;
import com.belnedor.penta.pentanote.settings.fontSize.FontSizeActivity;
import com.belnedor.penta.pentanote.settings.fontStyle.FontStyleActivity;
import com.belnedor.penta.pentanote.settings.language.LanguageActivity;
import com.belnedor.penta.pentanote.settings.template.TemplateActivity;

import app.util.LocaleContextWrapper;
import model.SettingItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class SettingsActivity extends AppCompatActivity
    implements SettingsAdapter.OnSettingClickListener {

  /**
   * Opened in setupViews and handed to the adapter, which reads them when it binds rows; this
   * class writes darkModePrefs, biometricPrefs and colorPrefs.
   */
  private SharedPreferences stylePrefs;
  private SharedPreferences colorPrefs;
  private SharedPreferences fontPrefs;
  private SharedPreferences darkModePrefs;
  private SharedPreferences biometricPrefs;
  private SharedPreferences languagePrefs;

  /**
   * Built only when canAuthenticate reports success; otherwise it stays null and
   * showBiometricWarning does not touch it, because biometricStatus is then not 1.
   */
  private BiometricPrompt biometricPrompt;
  private BiometricPrompt.PromptInfo promptInfo;
  private RecyclerView recyclerView;
  private SettingsAdapter adapter;
  private FirebaseAnalytics analytics;

  // 生体認証の状態
  private int biometricStatus = 0;

  // 設定項目のアイコン一覧
  private int[] settingIcons =
      new int[] {
        R.drawable.ic_language_setting,
        R.drawable.ic_background_setting,
        R.drawable.ic_font_size_setting,
        R.drawable.ic_font_style_setting,
        R.drawable.ic_template_setting,
        R.drawable.ic_dark_mode_setting,
        R.drawable.ic_security_setting,
        R.drawable.ic_about_setting
      };

  private void applyStatusBarColor(int color) {
    // ステータスバーの色を変更
    Window window = getWindow();
    // The translucent flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set before
    // setStatusBarColor has any effect; the navigation bar gets a fixed color whatever color is
    // passed in.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(color);
    window.setNavigationBarColor(
        getResources().getColor(R.color.colorBackgroundSetting));
  }

  // 生体認証が利用可能か確認
  private void checkBiometricAvailability() {
    // Maps the result to biometricStatus 1 to 4; any other code leaves it at 0. For codes 2 to 4
    // the stored biometric settings are wiped, so the switch binds as off on a device that can no
    // longer authenticate.
    BiometricManager biometricManager = BiometricManager.from(this);
    switch (biometricManager.canAuthenticate()) {
      case BiometricManager.BIOMETRIC_SUCCESS:
        biometricStatus = 1;
        setupBiometricPrompt();
        break;
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
        biometricStatus = 2;
        clearBiometricPrefs();
        break;
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        biometricStatus = 3;
        clearBiometricPrefs();
        break;
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
        biometricStatus = 4;
        clearBiometricPrefs();
        break;
    }
  }

  // 生体認証設定をクリア
  private void clearBiometricPrefs() {
    // clear() removes every key in PREFS_BIOMETRIC, not only isEnabledBiometric.
    SharedPreferences.Editor editor = biometricPrefs.edit();
    editor.clear();
    editor.apply();
  }

  // ダークモード切替
  private void toggleDarkMode(int position) {
    // Both branches write the inverted flag, reset the colors, rebind this row's switch and then
    // apply the night mode app-wide. For example, stored true writes false, selects MODE_NIGHT_NO
    // and logs disable_dark_mode.
    if (darkModePrefs.getBoolean("isDarkMode", false)) {
      setDarkMode(false);
      resetColors();
      adapter.notifyItemChanged(position);
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
      logEvent("disable_dark_mode", "DisabledDarkMode");
    } else {
      setDarkMode(true);
      resetColors();
      adapter.notifyItemChanged(position);
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
      logEvent("enable_dark_mode", "EnabledDarkMode");
    }
  }

  // 設定を更新
  private void refreshSetting(int position) {
    adapter.notifyItemChanged(position);
  }

  // 生体認証の状態通知
  private void showBiometricWarning(int position) {
    // With status 1 the switch's new state waits for the prompt callbacks. Otherwise a toast is
    // shown and the row is rebound, so the switch the user just flipped returns to the stored
    // value. Status 0 returns before the rebind, and for example status 4 shows the not-registered
    // warning.
    if (biometricStatus == 1) biometricPrompt.authenticate(promptInfo);
    else {
      String message = "";
      if (biometricStatus == 2)
        message = getResources().getString(R.string.warning_biometric_no_sensor_available);
      else if (biometricStatus == 3)
        message = getResources().getString(R.string.warning_biometric_not_available);
      else if (biometricStatus == 4)
        message = getResources().getString(R.string.warning_biometric_fingerprint_not_registered);
      else return;
      Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
      refreshSetting(position);
    }
  }

  // 指紋認証切替
  private void toggleFingerprint(int position) {
    // Logged before the availability check, so each tap is counted even when nothing is stored.
    logEvent("fingerprint_authen_setting", "FingerprintSetting");
    showBiometricWarning(position);
  }

  // 生体認証ダイアログ設定
  private void setupBiometricPrompt() {
    // The main executor makes the callbacks run on the UI thread, where they may update the
    // adapter. Error and failure rebind the whole list to undo the switch's visual flip. Only
    // success writes, and it inverts the stored flag, for example false to true.
    Executor executor = ContextCompat.getMainExecutor(this);
    biometricPrompt =
        new BiometricPrompt(
            SettingsActivity.this,
            executor,
            new BiometricPrompt.AuthenticationCallback() {
              @Override
              public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                refreshAdapter();
              }

              @Override
              public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                refreshAdapter();
              }

              @Override
              public void onAuthenticationSucceeded(
                  @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                setBiometricEnabled(!biometricPrefs.getBoolean("isEnabledBiometric", false));
              }
            });
    // The negative button text is required here because device-credential fallback is not enabled
    // on this builder.
    promptInfo =
        new BiometricPrompt.PromptInfo.Builder()
            .setTitle(getResources().getString(R.string.title_biometric_dialog))
            .setNegativeButtonText(getResources().getString(R.string.btn_negative_biometric_dialog))
            .build();
  }

  // 設定一覧のセットアップ
  private void setupRecyclerView() {
    // One SettingItem is made per entry of settingIcons, in array order, so the list has eight
    // rows. Their positions must match the cases in onSettingClick and SettingsAdapter.bindRow.
    // Each item carries only its icon.
    recyclerView = findViewById(R.id.recycler_view_setting_list);
    recyclerView.setHasFixedSize(false);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    List<SettingItem> settingItems = new ArrayList<>();
    for (int settingIcon : settingIcons) {
      SettingItem settingItem = new SettingItem();
      settingItem.setIcon(settingIcon);
      settingItems.add(settingItem);
    }
    // Takes the preference objects opened in setupViews, so this must run after they are assigned.
    adapter =
        new SettingsAdapter(
            this,
            settingItems,
            languagePrefs,
            darkModePrefs,
            biometricPrefs,
            colorPrefs,
            fontPrefs,
            stylePrefs);
    adapter.setOnSettingClickListener(this);
    recyclerView.setAdapter(adapter);
  }

  // View設定
  private void setupViews() {
    // Opened first, because setupRecyclerView passes them to the adapter and
    // checkBiometricAvailability may clear biometricPrefs.
    languagePrefs = getSharedPreferences("PREFS_LANGUAGE", MODE_PRIVATE);
    darkModePrefs = getSharedPreferences("PREFS_DARK_MODE", MODE_PRIVATE);
    biometricPrefs = getSharedPreferences("PREFS_BIOMETRIC", MODE_PRIVATE);
    colorPrefs = getSharedPreferences("PREFS_COLORS", MODE_PRIVATE);
    fontPrefs = getSharedPreferences("PREFS_FONT", MODE_PRIVATE);
    stylePrefs = getSharedPreferences("PREFS_STYLE", MODE_PRIVATE);

    CardView cardView = findViewById(R.id.cardViewSetting);
    TextView txtTitle = findViewById(R.id.tv_card_header_title);
    ImageView imgTitle = findViewById(R.id.imv_card_header_title);
    txtTitle.setText(getResources().getString(R.string.nav_menu_settings));
    imgTitle.setImageResource(R.drawable.ic_setting_header);

    cardView.setOutlineProvider(
        new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
            // The outline starts curveRadius above the view, so its top corners fall outside the
            // view. Once clipped to this outline, the card shows only its bottom corners rounded,
            // with a radius of 100 px.
            int curveRadius = 100; // set outline radius as you need
            outline.setRoundRect(0, -curveRadius, view.getWidth(), view.getHeight(), curveRadius);
          }
        });

    cardView.setClipToOutline(true);
    cardView.setCardBackgroundColor(getResources().getColor(R.color.colorSetting));
    applyStatusBarColor(getResources().getColor(R.color.colorSetting));

    setupRecyclerView();
  }

  // アダプタの更新
  private void refreshAdapter() {
    // Rebinds every row. The biometric callbacks use this because they do not know the row's
    // position.
    adapter.notifyDataSetChanged();
  }

  // Analytics の設定
  private void initAnalytics() {
    // analytics must exist before any logEvent call, which is why initAnalytics runs first in
    // onCreate.
    analytics = FirebaseAnalytics.getInstance(this);
    logEvent("view_setting_activity", "ViewSettingActivity");
  }

  // Analytics にイベントを送信
  private void logEvent(String btnId, String eventName) {
    // btnId is sent as the btn_id parameter, and eventName becomes the event's name.
    Bundle bundle = new Bundle();
    bundle.putString("btn_id", btnId);
    analytics.logEvent(eventName, bundle);
  }

  // すべてのカラー設定をリセット
  private void resetColors() {
    // A dark mode change replaces the stored color with the second entry of arr_color_apply and
    // blanks the wallpaper keys, the built-in wallpaper position included.
    int[] colors = getResources().getIntArray(R.array.arr_color_apply);
    // apply() updates the in-memory values at once and writes to disk in the background, so later
    // adapter binds read the reset values.
    SharedPreferences.Editor editor = colorPrefs.edit();
    editor.putInt("defaultColor", colors[1]);
    editor.putString("defaultWallpaper", "");
    editor.putString("defaultIconWallpaper", "");
    editor.putInt("defaultPositionWallpaper", 0);
    editor.apply();
  }

  // 生体認証パフェレンスをセット
  private void setBiometricEnabled(boolean isEnabled) {
    // Rebinds the whole list after the write, so the row 6 switch shows the new value.
    SharedPreferences.Editor editor = biometricPrefs.edit();
    editor.putBoolean("isEnabledBiometric", isEnabled);
    editor.apply();
    refreshAdapter();
  }

  // ダークモードのパフェレンスをセット
  private void setDarkMode(boolean isDarkMode) {
    SharedPreferences.Editor editor = darkModePrefs.edit();
    editor.putBoolean("isDarkMode", isDarkMode);
    editor.apply();
  }

  // アウトアクティビティを開く
  private void openAbout() {
    Intent intentAbout = new Intent(SettingsActivity.this, AboutActivity.class);
    startActivity(intentAbout);
  }

  // 言語コンテキストを適用
  @Override
  protected void attachBaseContext(Context newBase) {
    // Runs before onCreate for every instance, including the one restarted after a language
    // change, so each one gets the wrapped context.
    super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
  }

  @Override
  public void onSettingClick(int position) {
    // Both the card and the switch of a row call this with the row's adapter position. Only the
    // language screen is started for a result, and request code 1001 is what onActivityResult
    // checks.
    Intent intent;
    switch (position) {
      case 0: // 言語
        intent = new Intent(SettingsActivity.this, LanguageActivity.class);
        startActivityForResult(intent, 1001);
        break;
      case 1: // 背景
        intent = new Intent(SettingsActivity.this, BackgroundSettingActivity.class);
        startActivity(intent);
        break;
      case 2: // フォントサイズ
        intent = new Intent(SettingsActivity.this, FontSizeActivity.class);
        startActivity(intent);
        break;
      case 3: // フォントスタイル
        intent = new Intent(SettingsActivity.this, FontStyleActivity.class);
        startActivity(intent);
        break;
      case 4: // 用紙
        intent = new Intent(SettingsActivity.this, TemplateActivity.class);
        startActivity(intent);
        break;
      case 5: // ダークモード
        toggleDarkMode(position);
        break;
      case 6: // 指紋認証
        toggleFingerprint(position);
        break;
      case 7: // 情報
        openAbout();
        logEvent("view_about_setting", "ViewAboutActivity");
        break;
    }
  }

  // 言語変更後
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Decided by the isChangedLanguage flag in the language preferences rather than by resultCode.
    // The activity finishes and starts a fresh copy, which passes through attachBaseContext again.
    if (requestCode == 1001) {
      if (languagePrefs.getBoolean("isChangedLanguage", false)) {
        this.finish();
        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
      }
    }
  }

  // 生成
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The order matters: analytics before any logEvent, and setupViews before
    // checkBiometricAvailability, since the check may clear biometricPrefs and the adapter must
    // exist.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    initAnalytics();
    setupViews();
    checkBiometricAvailability();
  }

  // 戻るボタン押下時
  public void onBackSetting(View view) {
    // Public and taking a View, which is the signature of a layout onClick handler.
    finish();
  }

  @Override
  protected void onDestroy() {
    // Detaching the adapter lets the list release its row views before the activity goes away.
    recyclerView.setAdapter(null);
    super.onDestroy();
  }

  // アプリ復帰時
  @Override
  protected void onResume() {
    super.onResume();
    // Setting the adapter again rebinds all rows from the stored preferences, so values changed on
    // other settings screens show up on return. On first start the same adapter is simply set
    // again.
    recyclerView.setAdapter(adapter);
  }

  @Override
  protected void onStop() {
    // Paired with onResume: the list has no adapter while the activity is stopped.
    recyclerView.setAdapter(null);
    super.onStop();
  }
}
