/*
 * Binds the settings rows, all inflated from one layout, choosing by adapter position which
 * widgets are visible and which stored preference becomes the subtitle text or the switch state.
 * It holds the same preference objects as the activity and reads them at bind time, so each rebind
 * shows the latest stored values. Taps on a row's card and on its switch are both forwarded to
 * OnSettingClickListener with the row's current position. Nothing is written to preferences here.
 * Display arrays and pixel paddings are loaded once in the constructor.
 */
package com.belnedor.penta.pentanote.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.settings.language.LanguageActivity;

import app.util.AppHelper;
import model.SettingItem;

import java.util.Arrays;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {

  private Context context;
  private List<SettingItem> items;
  private OnSettingClickListener clickListener;
  /**
   * Loaded once in the constructor and indexed by stored preference values in bindFontRow and
   * bindStyleRow.
   */
  private String[] fontNames;
  private String[] styleNames;
  private SharedPreferences languagePrefs;
  private SharedPreferences colorPrefs;
  private SharedPreferences fontPrefs;
  private SharedPreferences stylePrefs;
  private SharedPreferences darkModePrefs;
  private SharedPreferences biometricPrefs;
  /**
   * Pixel paddings for the icon: 22 dp at the sides and 30 dp top and bottom, while switch rows
   * use 40 dp top and bottom instead.
   */
  private int paddingLeft;
  private int paddingRight;
  private int paddingTop;
  private int paddingBottom;
  private int switchPaddingVertical;

  // 各システムのイベントを処理するリスナー
  public interface OnSettingClickListener {
    /**
     * Receives the adapter position at the time of the click, not the position from the bind.
     */
    void onSettingClick(int position);
  }

  /**
   * Every row inflates custom_row_setting, so all seven views exist for every position, and
   * bindRow shows or hides them.
   */
  static class SettingViewHolder extends RecyclerView.ViewHolder {

    // 各設定項目の行セット
    public final ImageView icon;
    public final TextView title;
    public final TextView subtitle;
    public final CardView card;
    public final SwitchCompat toggle;
    public final FrameLayout colorFrame;
    public final CardView colorCard;

    public SettingViewHolder(View view) {
      super(view);
      this.icon = view.findViewById(R.id.imv_row_setting);
      this.title = view.findViewById(R.id.tv_title_row_setting);
      this.subtitle = view.findViewById(R.id.tv_sub_title_row_setting);
      this.card = view.findViewById(R.id.card_row_setting);
      this.toggle = view.findViewById(R.id.switch_row_setting);
      this.colorFrame = view.findViewById(R.id.frame_color_row_setting);
      this.colorCard = view.findViewById(R.id.card_color_row_setting);
    }
  }

  public SettingsAdapter(
      Context context,
      List<SettingItem> items,
      SharedPreferences languagePrefs,
      SharedPreferences darkModePrefs,
      SharedPreferences biometricPrefs,
      SharedPreferences colorPrefs,
      SharedPreferences fontPrefs,
      SharedPreferences stylePrefs) {
    this.context = context;
    this.items = items;
    this.fontNames = context.getResources().getStringArray(R.array.arr_default_font);
    this.styleNames = context.getResources().getStringArray(R.array.arr_default_styles);
    this.languagePrefs = languagePrefs;
    this.colorPrefs = colorPrefs;
    this.fontPrefs = fontPrefs;
    this.stylePrefs = stylePrefs;
    this.darkModePrefs = darkModePrefs;
    this.biometricPrefs = biometricPrefs;
    // Converted once here rather than on every bind.
    this.paddingLeft = AppHelper.dpToPx(context, 22);
    this.paddingRight = AppHelper.dpToPx(context, 22);
    this.paddingTop = AppHelper.dpToPx(context, 30);
    this.paddingBottom = AppHelper.dpToPx(context, 30);
    this.switchPaddingVertical = AppHelper.dpToPx(context, 40);
  }

  private void bindColorRow(SettingViewHolder holder) {
    // The color swatch is left as it is when no color preferences were passed in.
    if (colorPrefs != null) {
      int[] applyColors = context.getResources().getIntArray(R.array.arr_color_apply);
      // With no stored color, the default the editors use is shown: the second entry of
      // arr_color_apply.
      int selectedColor = colorPrefs.getInt("defaultColor", applyColors[1]);
      holder.colorCard.setCardBackgroundColor(selectedColor);
    }
  }

  private void bindBiometricRow(SettingViewHolder holder) {
    holder.toggle.setChecked(biometricPrefs.getBoolean("isEnabledBiometric", false));
  }

  private void bindFontRow(SettingViewHolder holder) {
    // The stored font number is 1-based: the default 2 shows fontNames[1]. It must lie from 1 to
    // fontNames.length, or the index is out of range.
    int serialNumber = fontPrefs.getInt("defaultFont", 2);
    holder.subtitle.setText(fontNames[serialNumber - 1]);
    holder.subtitle.setTextColor(
        context.getResources().getColor(R.color.colorSettingSelected));
  }

  private void bindStyleRow(SettingViewHolder holder) {
      // Unlike the font number, the style position is 0-based: the default 0 shows styleNames[0].
      int serialNumber = stylePrefs.getInt("defaultStylePosition", 0);
      holder.subtitle.setText(styleNames[serialNumber]);
      holder.subtitle.setTextColor(
              context.getResources().getColor(R.color.colorSettingSelected));
  }

  private void bindLanguageRow(SettingViewHolder holder) {
    // The code's index in LanguageActivity.languageCodes picks the label from arr_languages, so
    // the two arrays must list languages in the same order. A code missing from the list gives
    // index -1, which is out of range.
    String code = languagePrefs.getString("languageCode", "en");
    int index = Arrays.asList(LanguageActivity.languageCodes).indexOf(code);
    holder.subtitle.setText(context.getResources().getStringArray(R.array.arr_languages)[index]);
    holder.subtitle.setTextColor(
        context.getResources().getColor(R.color.colorSettingSelected));
  }

  private void bindDarkModeRow(SettingViewHolder holder) {
    holder.toggle.setChecked(darkModePrefs.getBoolean("isDarkMode", false));
  }

  // 各設定の行をセット
  private void bindRow(SettingViewHolder holder) {
    // Positions 0 to 7 match the order of the icons and the cases in the activity's
    // onSettingClick. Row 7 hides the subtitle, and row 1 shows the color swatch. Rows 5 and 6
    // show the switch and use the taller vertical icon padding.
    switch (holder.getAdapterPosition()) {
      case 0:
        holder.colorFrame.setVisibility(View.GONE);
        holder.toggle.setVisibility(View.GONE);
        holder.title.setText(context.getResources().getString(R.string.item_setting_language));
        holder.icon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        bindLanguageRow(holder);
        break;
      case 1:
        holder.colorFrame.setVisibility(View.VISIBLE);
        holder.toggle.setVisibility(View.GONE);
        holder.title.setText(context.getResources().getString(R.string.item_setting_color));
        holder.subtitle.setText(context.getResources().getString(R.string.item_setting_color_hint));
        holder.icon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        bindColorRow(holder);
        break;
      case 2:
        holder.colorFrame.setVisibility(View.GONE);
        holder.toggle.setVisibility(View.GONE);
        holder.title.setText(context.getResources().getString(R.string.item_setting_font));
        holder.icon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        bindFontRow(holder);
        break;
      case 3:
        holder.colorFrame.setVisibility(View.GONE);
        holder.toggle.setVisibility(View.GONE);
        holder.title.setText(context.getResources().getString(R.string.tv_title_font_style_setting));
        holder.icon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        bindStyleRow(holder);
        break;
      case 4:
        holder.colorFrame.setVisibility(View.GONE);
        holder.toggle.setVisibility(View.GONE);
        holder.title.setText(context.getResources().getString(R.string.item_setting_note_template));
        holder.subtitle.setText(
            context.getResources().getString(R.string.item_setting_note_template_hint));
        holder.icon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        break;
      case 5:
        holder.colorFrame.setVisibility(View.GONE);
        holder.toggle.setVisibility(View.VISIBLE);
        holder.title.setText(context.getResources().getString(R.string.item_setting_dark_theme));
        holder.subtitle.setText(
            context.getResources().getString(R.string.item_setting_dark_theme_hint));
        holder.icon.setPadding(
            paddingLeft, switchPaddingVertical, paddingRight, switchPaddingVertical);
        bindDarkModeRow(holder);
        break;
      case 6:
        holder.colorFrame.setVisibility(View.GONE);
        holder.toggle.setVisibility(View.VISIBLE);
        holder.title.setText(context.getResources().getString(R.string.item_setting_security));
        holder.subtitle.setText(context.getResources().getString(R.string.item_setting_security_hint));
        holder.icon.setPadding(
            paddingLeft, switchPaddingVertical, paddingRight, switchPaddingVertical);
        bindBiometricRow(holder);
        break;
      case 7:
        holder.colorFrame.setVisibility(View.GONE);
        holder.toggle.setVisibility(View.GONE);
        holder.title.setText(context.getResources().getString(R.string.item_setting_about));
        holder.subtitle.setVisibility(View.GONE);
        holder.icon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        break;
    }
  }

  @Override
  public void onBindViewHolder(@NonNull SettingViewHolder holder, int position) {
    // The subtitle's visibility and color are reset on every bind because holders are recycled:
    // row 7 hides the subtitle and the bind helpers recolor it.
    SettingItem item = items.get(position);
    holder.icon.setImageResource(item.getIcon());

    holder.subtitle.setVisibility(View.VISIBLE);
    holder.subtitle.setTextColor(context.getResources().getColor(R.color.colorSettingSubtitle));
    bindRow(holder);

      // The position is read when the click happens, so a holder that has moved reports its
      // current row. A tap on the switch flips it visually before the activity decides, which is
      // why the activity later rebinds the row.
      holder.card.setOnClickListener(
              new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      if (clickListener != null) {
                          clickListener.onSettingClick(holder.getAdapterPosition());
                      }
                  }
              });
      holder.toggle.setOnClickListener(
              new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      if (clickListener != null) {
                          clickListener.onSettingClick(holder.getAdapterPosition());
                      }
                  }
              });
  }

  @NonNull
  @Override
  public SettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row view itself.
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.custom_row_setting, parent, false);
    return new SettingViewHolder(view);
  }

  // 各設定項目のクリック処理
  public void setOnSettingClickListener(OnSettingClickListener clickListener) {
    // Until a listener is set, or when it is null, clicks are ignored.
    this.clickListener = clickListener;
  }

  @Override
  public int getItemCount() {
    // The count follows the items list, which the activity builds with one entry per icon, eight
    // in total.
    return items.size();
  }
}
