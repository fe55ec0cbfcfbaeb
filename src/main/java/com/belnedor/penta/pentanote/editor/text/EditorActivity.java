/*
 * Runs the screen that creates, views and edits a single note, using a Realm database for storage
 * and a rich text editor for the body. onCreate reads the launch extras (note id, edit mode,
 * widget id) and decides dark mode. It then binds the views, applies the preference defaults and
 * loads the stored note last, so the note's own values override the defaults. Toolbar taps all
 * arrive in onClick. Dialogs report back through the listener interfaces the class implements, and
 * labels, speech, picked images and crops return through onActivityResult. Fields such as
 * currentColor, backgroundPath, backgroundBlur, fontStyleCode and labelIds hold the unsaved state,
 * and the change flags decide whether saveNote writes it, which happens when a new note's instance
 * state is saved and again in onDestroy before Realm closes.
 */
package com.belnedor.penta.pentanote.editor.text;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.text.richtext.RichTextEditor;
import com.belnedor.penta.pentanote.label.LabelSelectionActivity;
import com.belnedor.penta.pentanote.settings.fontSize.FontSizeActivity;
import com.belnedor.penta.pentanote.settings.template.TemplateActivity;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.yalantis.ucrop.UCrop;

import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import common.AppConstants;
import app.export.ExportNoteDialog;
import app.font.FontPickerDialog;
import labels.LabelAdapter;
import link.LinkDialog;
import model.Label;
import model.Note;
import options.MoreOptionsDialog;
import qrcode.NoteQrDialog;
import template.TemplateDialog;
import app.util.AppHelper;
import app.util.ColorFlagView;
import app.util.LocaleContextWrapper;
import util.UndoRedoManager;
import app.wallpaper.BackgroundDialog;
import app.wallpaper.BlurWallpaperDialog;

/**
 * EditorActivity — màn hình tạo/sửa ghi chú.
 */
public class EditorActivity extends AppCompatActivity implements
        View.OnClickListener,
        BackgroundDialog.BlurRequestListener,
        RichTextEditor.TextFormatListener,
        RichTextEditor.TextWarningListener,
        MoreOptionsDialog.OnOptionSelectedListener,
        BackgroundDialog.ColorSelectionListener,
        BackgroundDialog.OnWallpaperSelectedListener,
        BackgroundDialog.CustomizeRequestListener,
        BlurWallpaperDialog.OnBlurChangedListener {

    /** Root view chứa toàn bộ layout; dùng để thay đổi màu nền. */
    private ViewGroup rootView;
    /** Trường nhập tiêu đề ghi chú. */
    private EditText titleEdit;
    /** Rich text editor cho nội dung thân ghi chú. */
    private RichTextEditor bodyEditor;
    /** Nút toggle bật/tắt chế độ chỉnh sửa. */
    private ImageView editModeIcon;
    /** Nút đóng Activity. */
    private ImageView closeNoteIcon;
    /** Thành phần quản lý undo/redo. */
    private UndoRedoManager undoManager;
    /** Layout nút Undo/Redo. */
    private RelativeLayout undoRedoLayout;
    /** Nút Undo. */
    private ImageView undoIcon;
    /** Nút Redo. */
    private ImageView redoIcon;
    /** SharedPreferences đọc/ghi màu nền. */
    private SharedPreferences colorPrefs;
    /** SharedPreferences template ghi chú mặc định. */
    private SharedPreferences settingsPrefs;
    /** SharedPreferences Widget ghi chú. */
    private SharedPreferences notePrefs;
    /** Firebase Analytics để gửi sự kiện. */
    private FirebaseAnalytics analytics;
    /** Context gốc trước khi được bọc locale. */
    private Context baseContext;
    /** Kết nối instance Realm. */
    private Realm realm;
    /** Đối tượng model ghi chú hiện tại. */
    private Note noteModel;
    /** Mảng màu nền áp dụng cho ghi chú. */
    private int[] colorArray;
    /** Màu nền ghi chú hiện tại. */
    private int currentColor;
    /** ID ghi chú trong cơ sở dữ liệu (-1 nếu mới). */
    private long noteId = -1;
    /** Tiêu đề gốc lưu trữ để phát hiện thay đổi. */
    private String savedTitle = "";
    /** Nội dung thân gốc lưu trữ để phát hiện thay đổi. */
    private String savedBody = "";
    /** Trạng thái có đang ở chế độ chỉnh sửa hay không. */
    private boolean editMode = true;
    /** Ngày lịch của ghi chú (0 nếu không gắn ngày). */
    private long calendarDate = 0;
    /** Ghi chú có bị ẩn (lưu trữ) không. */
    private boolean hideNote = false;
    /** Hiển thị ghi chú ở dạng lưới không. */
    private boolean gridMode = false;
    /** ID Widget được dùng khi mở mục trên Widget. */
    private int widgetId = -1;
    /** Cờ cho biết có được mở từ Widget thanh công cụ hay không. */
    private boolean openedFromToolbarWidget = false;
    /** Cờ báo hiệu nội dung ghi chú đã thay đổi. */
    private boolean contentChanged = false;
    /** Cờ báo hiệu tập label đã thay đổi. */
    private boolean labelsChanged = false;
    /** Cờ báo hiệu kiểu chữ đã thay đổi. */
    private boolean fontChanged = false;
    /** Cờ báo hiệu trạng thái ẩn của ghi chú. */
    private boolean hiddenFlag = false;
    /** Ghi chú đã được chuyển vào thùng rác: không lưu lại khi đóng màn hình. */
    private boolean noteDeleted = false;
    /** Danh sách ID label của ghi chú. */
    private RealmList<Integer> labelIds;
    /** Yêu cầu code cho intent LabelSelectionActivity. */
    private int labelRequestCode = 2000;
    /** ID Yêu cầu Activity kết quả của recognition audio. */
    private int speechRequestCode = 3000;
    /** Adapter cho danh sách label trên giao diện. */
    private LabelAdapter labelAdapter;
    /** Container chứa RecyclerView lưới label. */
    private RecyclerView labelListView;
    /** Intent nhập dữ liệu giọng nói. */
    private Intent speechIntent;
    /** Container thanh công cụ nhập liệu phía dưới. */
    private RelativeLayout emojiBar;
    /** Đường dẫn tuyệt đối của hình nền. */
    private String backgroundPath = "";
    /** Bitmap hình nền đã giải mã. */
    private Bitmap backgroundBitmap;
    /** Giá trị số thực thể hiện chế độ mờ (blur) của nền. */
    private float backgroundBlur = 0.0f;
    /** Mã tên font mặc định của ghi chú. */
    private String fontStyleCode = FontPickerDialog.fontNames[0];
    /** Cờ trạng thái in đậm (Bold). */
    private boolean boldEnabled = false;
    /** Cờ trạng thái in nghiêng (Italic). */
    private boolean italicEnabled = false;
    /** Cờ trạng thái gạch dưới (Underline). */
    private boolean underlineEnabled = false;
    /** Cờ trạng thái gạch ngang (Strikethrough). */
    private boolean strikeEnabled = false;
    /** Cờ trạng thái liên kết (Link). */
    private boolean linkEnabled = false;
    /** Yêu cầu code chọn màu chữ tùy chỉnh. */
    private int customTextColorRequest = 1;
    /** Yêu cầu code chọn màu nền chữ tùy chỉnh. */
    private int customBackgroundRequest = 2;
    /** ảnh nút thả cảm xúc emoji. */
    private ImageView emojiButton;
    /** Bộ chọn emoji popup. */
    private EmojiPopup emojiPopup;
    /** Container quảng cáo dưới cùng. */
    private FrameLayout adContainer;
    /** Hiển thị quảng cáo banner. */
    private AdView adView;
    /** Layout thanh định dạng văn bản. */
    private RelativeLayout textFormatLayout;
    /** Nút bật tắt in đậm. */
    private ImageView boldIcon;
    /** Nút bật tắt in nghiêng. */
    private ImageView italicIcon;
    /** Nút bật tắt gạch dưới. */
    private ImageView underlineIcon;
    /** Nút bật tắt gạch ngang. */
    private ImageView strikeIcon;
    /** Nút đóng thanh định dạng. */
    private ImageView closeFormatIcon;
    /** Thanh chọn kích thước cỡ chữ. */
    private CardView textSizeBar;
    /** Thanh chọn màu nền chữ. */
    private CardView textBackgroundBar;
    /** Tích chọn màu nền chữ đỏ. */
    private ImageView selectedRedBgIcon;
    /** Tích chọn màu nền chữ xanh lam. */
    private ImageView selectedBlueBgIcon;
    /** Tích chọn màu nền chữ khác (vàng). */
    private ImageView selectedYellowBgIcon;
    /** Tích chọn màu nền chữ khác (hồng). */
    private ImageView selectedPinkBgIcon;
    /** Tích chọn màu nền chữ khác (cam). */
    private ImageView selectedOrangeBgIcon;
    /** Tích chọn màu nền chữ khác (xanh lá). */
    private ImageView selectedGreenBgIcon;
    /** Thanh chọn màu chữ. */
    private CardView textColorBar;
    /** Tích chọn màu chữ xanh dương. */
    private ImageView selectedBlueColorIcon;
    /** Tích chọn màu chữ trắng. */
    private ImageView selectedWhiteColorIcon;
    /** Tích chọn màu chữ cam. */
    private ImageView selectedOrangeColorIcon;
    /** Tích chọn màu chữ xanh lá. */
    private ImageView selectedGreenColorIcon;
    /** Tích chọn màu chữ đen. */
    private ImageView selectedBlackColorIcon;
    /** Tích chọn màu chữ đỏ. */
    private ImageView selectedRedColorIcon;
    /** Tích chọn màu chữ tím. */
    private ImageView selectedPurpleColorIcon;
    /** Thanh chọn kiểu căn lề văn bản. */
    private RelativeLayout textAlignLayout;
    /** Nút đóng thanh căn lề. */
    private ImageView closeAlignIcon;
    /** Chọn thiết lập font H2. */
    private ImageView selectedH2Icon;
    /** Chọn thiết lập font H1. */
    private ImageView selectedH1Icon;
    /** Chọn thiết lập font H3. */
    private ImageView selectedH3Icon;
    /** Chọn thiết lập font văn bản thường. */
    private ImageView selectedH4Icon;
    /** Nút chèn liên kết website. */
    private ImageView linkIcon;
    /** Cờ xác định chế độ tối có được bật hay không. */
    private boolean darkMode;

    /**
     * Opens three preference files: background color and default wallpaper, the default template,
     * and per-widget note text. loadDefaultColor, applyDefaultTemplate, saveWidget and saveDraft
     * read these, so setupAll runs this before loadContent.
     */
    private void loadPreferences() {
        colorPrefs = getSharedPreferences("PREFS_COLORS", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences(TemplateActivity.PREFS_NAME, MODE_PRIVATE);
        notePrefs = getSharedPreferences("prefs_note", MODE_PRIVATE);
    }

    private void initSpeechIntent() {
        // Built once and reused for every voice request: a free-form language model, with the
        // language taken from Locale.getDefault() at the time this runs.
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
    }

    /** Liên kết các view trong thanh công cụ. */
    private void bindToolbarViews() {
        // The emoji bar is the default bottom bar. The format and align layouts replace it while
        // open and restore it when closed.
        emojiBar = findViewById(R.id.rEmojiBar);
        textFormatLayout = findViewById(R.id.relative_layout_text_format_editor);
        textAlignLayout = findViewById(R.id.relative_layout_text_align_format);

        ImageView backgroundBtn = findViewById(R.id.imv_background_edit);
        ImageView colorBtn = findViewById(R.id.imv_text_color_edit);
        ImageView alignBtn = findViewById(R.id.imv_align_edit);
        ImageView fontBtn = findViewById(R.id.imv_font_edit);
        // Kept as a field because the emoji popup listeners swap its icon between keyboard and
        // emoji while the popup is shown.
        emojiButton = findViewById(R.id.imv_emoji_edit);
        ImageView moreBtn = findViewById(R.id.imv_more_edit);

        // Every toolbar button shares the activity's onClick, which dispatches by view id. A
        // button left without a listener here does nothing when tapped.
        backgroundBtn.setOnClickListener(this);
        colorBtn.setOnClickListener(this);
        alignBtn.setOnClickListener(this);
        fontBtn.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        moreBtn.setOnClickListener(this);
    }

    /** Liên kết các view định dạng văn bản chữ. */
    private void bindTextFormatViews() {
        // These four icons are fields because the toggle methods and onFormatStateChanged set
        // their selected state to mirror the style at the cursor.
        boldIcon = findViewById(R.id.imv_text_bold_format_editor);
        italicIcon = findViewById(R.id.imv_text_italic_format_editor);
        underlineIcon = findViewById(R.id.imv_text_underline_format_editor);
        strikeIcon = findViewById(R.id.imv_text_strike_format_editor);
        ImageView textColorBtn = findViewById(R.id.imv_text_color_format_editor);
        ImageView textBgBtn = findViewById(R.id.imv_text_foreground_format_editor);

        boldIcon.setOnClickListener(this);
        italicIcon.setOnClickListener(this);
        underlineIcon.setOnClickListener(this);
        strikeIcon.setOnClickListener(this);
        textColorBtn.setOnClickListener(this);
        textBgBtn.setOnClickListener(this);
    }

    /** Liên kết các view chọn màu chữ. */
    private void bindTextColorViews() {
        textColorBar = findViewById(R.id.cardTextColorBar);

        FrameLayout blackBtn = findViewById(R.id.frame_black_text_color_edit);
        ImageView blackIcon = findViewById(R.id.imv_black_text_color_edit);
        FrameLayout whiteBtn = findViewById(R.id.frame_white_text_color_edit);
        ImageView whiteIcon = findViewById(R.id.imv_white_text_color_edit);
        FrameLayout redBtn = findViewById(R.id.frame_red_text_color_edit);
        ImageView redIcon = findViewById(R.id.imv_red_text_color_edit);
        FrameLayout orangeBtn = findViewById(R.id.frame_orange_text_color_edit);
        ImageView orangeIcon = findViewById(R.id.imv_orange_text_color_edit);
        FrameLayout greenBtn = findViewById(R.id.frame_green_text_color_edit);
        ImageView greenIcon = findViewById(R.id.imv_green_text_color_edit);
        FrameLayout blueBtn = findViewById(R.id.frame_blue_text_color_edit);
        ImageView blueIcon = findViewById(R.id.imv_blue_text_color_edit);
        FrameLayout purpleBtn = findViewById(R.id.frame_purple_text_color_edit);
        ImageView purpleIcon = findViewById(R.id.imv_purple_text_color_edit);
        ImageView customBtn = findViewById(R.id.imv_custom_text_color_edit);

        selectedBlackColorIcon = findViewById(R.id.imv_selected_black_text_color_edit);
        selectedWhiteColorIcon = findViewById(R.id.imv_selected_white_text_color_edit);
        selectedRedColorIcon = findViewById(R.id.imv_selected_red_text_color_edit);
        selectedOrangeColorIcon = findViewById(R.id.imv_selected_orange_text_color_edit);
        selectedGreenColorIcon = findViewById(R.id.imv_selected_green_text_color_edit);
        selectedBlueColorIcon = findViewById(R.id.imv_selected_blue_text_color_edit);
        selectedPurpleColorIcon = findViewById(R.id.imv_selected_purple_text_color_edit);

        // Each swatch background is tinted with SRC_IN, so the drawable keeps its shape and takes
        // exactly the color that the matching onClick case applies. updateTextColorSelection
        // compares against the same values, so a swatch color changed here must also change in
        // those two places.
        blackIcon.getBackground().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.SRC_IN);
        whiteIcon.getBackground().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        redIcon.getBackground().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);
        orangeIcon.getBackground().setColorFilter(Color.parseColor("#FFA500"), android.graphics.PorterDuff.Mode.SRC_IN);
        greenIcon.getBackground().setColorFilter(Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN);
        blueIcon.getBackground().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.SRC_IN);
        purpleIcon.getBackground().setColorFilter(Color.parseColor("#800080"), android.graphics.PorterDuff.Mode.SRC_IN);

        blackBtn.setOnClickListener(this);
        whiteBtn.setOnClickListener(this);
        redBtn.setOnClickListener(this);
        orangeBtn.setOnClickListener(this);
        greenBtn.setOnClickListener(this);
        blueBtn.setOnClickListener(this);
        purpleBtn.setOnClickListener(this);
        customBtn.setOnClickListener(this);
        // The card gets a listener so that taps on its empty area are consumed by the card and do
        // not reach the editor underneath. For this id, onClick only logs.
        textColorBar.setOnClickListener(this);
    }

    /** Liên kết các view chọn màu nền chữ. */
    private void bindTextBackgroundViews() {
        textBackgroundBar = findViewById(R.id.cardTextBackground);

        FrameLayout clearBtn = findViewById(R.id.frame_clear_text_background_edit);
        FrameLayout yellowBtn = findViewById(R.id.frame_yellow_text_background_edit);
        ImageView yellowIcon = findViewById(R.id.imv_yellow_text_background_edit);
        FrameLayout pinkBtn = findViewById(R.id.frame_pink_text_background_edit);
        ImageView pinkIcon = findViewById(R.id.imv_pink_text_background_edit);
        FrameLayout redBtn = findViewById(R.id.frame_red_text_background_edit);
        ImageView redIcon = findViewById(R.id.imv_red_text_background_edit);
        FrameLayout orangeBtn = findViewById(R.id.frame_orange_text_background_edit);
        ImageView orangeIcon = findViewById(R.id.imv_orange_text_background_edit);
        FrameLayout greenBtn = findViewById(R.id.frame_green_text_background_edit);
        ImageView greenIcon = findViewById(R.id.imv_green_text_background_edit);
        FrameLayout blueBtn = findViewById(R.id.frame_blue_text_background_edit);
        ImageView blueIcon = findViewById(R.id.imv_blue_text_background_edit);
        ImageView customBtn = findViewById(R.id.imv_custom_text_background_edit);

        selectedYellowBgIcon = findViewById(R.id.imv_selected_yellow_text_background_edit);
        selectedPinkBgIcon = findViewById(R.id.imv_selected_pink_text_background_edit);
        selectedRedBgIcon = findViewById(R.id.imv_selected_red_text_background_edit);
        selectedOrangeBgIcon = findViewById(R.id.imv_selected_orange_text_background_edit);
        selectedGreenBgIcon = findViewById(R.id.imv_selected_green_text_background_edit);
        selectedBlueBgIcon = findViewById(R.id.imv_selected_blue_text_background_edit);

        // Same SRC_IN tinting as the text color swatches. The clear button has no tint because it
        // applies Color.TRANSPARENT, which shows as no highlight.
        yellowIcon.getBackground().setColorFilter(Color.YELLOW, android.graphics.PorterDuff.Mode.SRC_IN);
        pinkIcon.getBackground().setColorFilter(Color.parseColor("#FFC0CB"), android.graphics.PorterDuff.Mode.SRC_IN);
        redIcon.getBackground().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN);
        orangeIcon.getBackground().setColorFilter(Color.parseColor("#FFA500"), android.graphics.PorterDuff.Mode.SRC_IN);
        greenIcon.getBackground().setColorFilter(Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN);
        blueIcon.getBackground().setColorFilter(Color.BLUE, android.graphics.PorterDuff.Mode.SRC_IN);

        clearBtn.setOnClickListener(this);
        yellowBtn.setOnClickListener(this);
        pinkBtn.setOnClickListener(this);
        redBtn.setOnClickListener(this);
        orangeBtn.setOnClickListener(this);
        greenBtn.setOnClickListener(this);
        blueBtn.setOnClickListener(this);
        customBtn.setOnClickListener(this);
        textBackgroundBar.setOnClickListener(this);
    }

    /** Liên kết các view chọn kích thước cỡ chữ. */
    private void bindTextSizeViews() {
        // The size button sits on the format bar and toggles textSizeBar. The four frames map H1
        // to editorFontSizes index 3, down to H4 at index 0.
        ImageView textSizeBtn = findViewById(R.id.imv_text_size_format_editor);
        textSizeBar = findViewById(R.id.cardTextSizeBar);

        FrameLayout h1Btn = findViewById(R.id.frame_h1_text_size_edit);
        FrameLayout h2Btn = findViewById(R.id.frame_h2_text_size_edit);
        FrameLayout h3Btn = findViewById(R.id.frame_h3_text_size_edit);
        FrameLayout h4Btn = findViewById(R.id.frame_h4_text_size_edit);

        selectedH1Icon = findViewById(R.id.imv_selected_h1_text_size_edit);
        selectedH2Icon = findViewById(R.id.imv_selected_h2_text_size_edit);
        selectedH3Icon = findViewById(R.id.imv_selected_h3_text_size_edit);
        selectedH4Icon = findViewById(R.id.imv_selected_h4_text_size_edit);

        textSizeBtn.setOnClickListener(this);
        textSizeBar.setOnClickListener(this);
        h1Btn.setOnClickListener(this);
        h2Btn.setOnClickListener(this);
        h3Btn.setOnClickListener(this);
        h4Btn.setOnClickListener(this);
    }

    /** Gọi tất cả phương thức liên kết view. */
    private void bindViews() {
        // Editor views are bound first because setupEmojiPopup, called after bindViews, needs
        // rootView and bodyEditor. setupLabelList creates the adapter that loadLabelsAndNote later
        // fills.
        bindEditorViews();
        bindToolbarViews();
        bindFormatViews();
        bindTextAlignViews();
        setupLabelList();
    }

    /** Liên kết các view của thanh định dạng văn bản. */
    private void bindFormatViews() {
        // The close button brings back the emoji bar. The four sub-binders wire the style toggles
        // and the color, highlight and size cards that belong to this format bar.
        closeFormatIcon = findViewById(R.id.imv_close_text_format_editor);
        closeFormatIcon.setOnClickListener(this);
        bindTextFormatViews();
        bindTextColorViews();
        bindTextBackgroundViews();
        bindTextSizeViews();
    }

    /** Liên kết các view của thanh căn lề. */
    private void bindTextAlignViews() {
        // Besides alignment, this bar carries the list, quote and link buttons. linkIcon is a
        // field because its selected state tracks whether the cursor sits on a link.
        closeAlignIcon = findViewById(R.id.imv_close_text_align_editor);
        closeAlignIcon.setOnClickListener(this);
        ImageView leftBtn = findViewById(R.id.imv_align_left_editor);
        ImageView centerBtn = findViewById(R.id.imv_align_center_editor);
        ImageView rightBtn = findViewById(R.id.imv_align_right_editor);
        ImageView bulletBtn = findViewById(R.id.imv_align_bullet_editor);
        ImageView numberBtn = findViewById(R.id.imv_align_number_editor);
        ImageView quoteBtn = findViewById(R.id.imv_quote_editor);
        linkIcon = findViewById(R.id.imv_link_editor);

        leftBtn.setOnClickListener(this);
        centerBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        bulletBtn.setOnClickListener(this);
        numberBtn.setOnClickListener(this);
        quoteBtn.setOnClickListener(this);
        linkIcon.setOnClickListener(this);
    }

    /** Ràng buộc các view trên chính giao diện soạn thảo. */
    private void bindEditorViews() {
        // The background palette. applyColorOption and applyBackgroundChange treat index 0 as the
        // one background needing white text in dark mode, and loadDefaultColor uses index 1 as the
        // fallback color for new notes.
        colorArray = getResources().getIntArray(R.array.arr_color_apply);

        rootView = findViewById(R.id.editor_activity_root_view);
        titleEdit = findViewById(R.id.etTitle);
        bodyEditor = findViewById(R.id.etBody);
        editModeIcon = findViewById(R.id.imv_edit_mode);
        closeNoteIcon = findViewById(R.id.imv_close_note);

        // The undo manager wraps only the body editor, so title edits are not undoable.
        undoManager = new UndoRedoManager(bodyEditor);
        undoRedoLayout = findViewById(R.id.relative_layout_undo_redo);
        undoIcon = findViewById(R.id.imv_undo_edit);
        redoIcon = findViewById(R.id.imv_redo_edit);

        // The editor reports the style at the cursor through onFormatStateChanged and warning
        // messages through onWarning.
        bodyEditor.setOnTextFormatChangedListener(this);
        bodyEditor.setOnTextWarningMessageListener(this);

        titleEdit.setOnClickListener(this);
        editModeIcon.setOnClickListener(this);
        undoIcon.setOnClickListener(this);
        redoIcon.setOnClickListener(this);
        closeNoteIcon.setOnClickListener(this);
    }

    private void initDataHelpers() {
        // Realm is opened here and closed in onDestroy after the last save. noteModel starts as a
        // blank Note that saveNote fills for a new note. labelIds is an unmanaged list that is
        // copied into whichever note gets saved.
        realm = Realm.getDefaultInstance();
        noteModel = new Note();
        labelIds = new RealmList<>();
    }

    private void setupLabelList() {
        // FlexboxLayoutManager wraps label chips onto as many rows as they need. The adapter
        // starts with no data until the label query in loadLabelsAndNote delivers results.
        labelListView = findViewById(R.id.grid_labels_list);
        labelListView.setHasFixedSize(false);
        labelListView.setLayoutManager(new FlexboxLayoutManager(this));
        labelAdapter = new LabelAdapter(this, null, true);
        labelListView.setAdapter(labelAdapter);
    }

    private void initAdContainer() {
        adContainer = findViewById(R.id.frame_ad_view_container_editor);
        // Posting defers the ad load until after layout, so createBannerSize can usually read the
        // container's measured width instead of 0.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    private void setupAll() {
        // Order matters here. Realm and the label list must exist before loadContent. The emoji
        // popup needs the bound views. loadPreferences must run before loadContent reads
        // colorPrefs and settingsPrefs.
        initDataHelpers();
        bindViews();
        setupEmojiPopup();
        loadPreferences();
        setupTextListeners();
        initSpeechIntent();
    }

    private void loadContent() {
        // Edit mode is set first so the later steps can test editMode. The stored note is loaded
        // last, so its color, wallpaper and font override the defaults applied before it.
        setupEditMode();
        loadDefaultColor();
        applyDefaultFont();
        loadDefaultStyle();
        applyDefaultTemplate();
        loadLabelsAndNote();
    }

    private void loadBannerAd() {
        // A new AdView is created on each load and replaces whatever the container held. It is
        // kept in adView so onPause, onResume and onDestroy can forward the lifecycle to it.
        adView = new AdView(this);
        adView.setAdUnitId(getResources().getString(R.string.banner_ad_id));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        // The adaptive size depends on the container width, so it is computed after the view is
        // attached and before the request is sent.
        AdSize adSize = createBannerSize();
        adView.setAdSize(adSize);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    private void readIntentExtras() {
        // Missing extras keep the field defaults: noteId -1 means a new note, edit mode is on,
        // there is no calendar date and no widget. onCreate may afterwards replace noteId with the
        // id kept across recreation.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            noteId = args.getLong("position_id", -1);
            editMode = args.getBoolean("is_edit_mode", true);
            calendarDate = args.getLong(AppConstants.CALENDAR_DATE, 0);
            hideNote = args.getBoolean("is_hide_note", false);
            gridMode = args.getBoolean("is_grid_mode", false);
            widgetId = args.getInt("app_widget_id", -1);
            openedFromToolbarWidget = args.getBoolean("is_open_from_toolbar_widget", false);
        }
    }

    private void saveWidget() {
        // Acts only for an existing note opened from a widget (widgetId above 0). When that widget
        // has no stored body yet, AppHelper.refreshWidget is asked to refresh it.
        if (noteId >= 0 && widgetId > 0) {
            String widgetBody = notePrefs.getString("body_widget" + widgetId, "");
            if (widgetBody.isEmpty()) {
                AppHelper.refreshWidget(this, notePrefs, widgetId, true);
            }
        }
    }

    private void loadDefaultColor() {
        // Defaults apply only when noteId is not positive. The preferred color falls back to
        // palette index 1. A saved default wallpaper takes priority over the color as long as its
        // file still exists.
        if (noteId > 0)
            return;
        currentColor = colorPrefs.getInt("defaultColor", colorArray[1]);
        backgroundPath = colorPrefs.getString("defaultWallpaper", "");
        if (AppHelper.fileExists(backgroundPath)) {
            // On any wallpaper the text is forced black, whether or not dark mode is on.
            bodyEditor.applyTextColor(Color.BLACK);
            setWallpaper(backgroundPath);
        } else {
            // Without a wallpaper, applyBackgroundChange picks the text color, system bar style
            // and icon tint for this color. applyBackgroundColor then paints the bars and root
            // view and records currentColor.
            applyBackgroundChange(currentColor);
            applyBackgroundColor(currentColor);
        }
    }

    private void loadDefaultStyle() {
        // Only in edit mode. The font name stored in PREFS_STYLE replaces the field default, and
        // loadTypeface applies it if that font file exists in the files directory.
        if (editMode) {
            SharedPreferences stylePrefs = getSharedPreferences("PREFS_STYLE", MODE_PRIVATE);
            fontStyleCode = stylePrefs.getString("defaultStyleCode", fontStyleCode);
            loadTypeface();
        }
    }

    private void applyDefaultFont() {
        // Preference values 1 to 4 select editorFontSizes[0] to [3]; for example, 4 sets
        // editorFontSizes[3]. Value 2, which is also the default, returns at once and leaves the
        // editor's own size in place.
        if (editMode) {
            SharedPreferences fontPrefs = getSharedPreferences("PREFS_FONT", MODE_PRIVATE);
            int fontValue = fontPrefs.getInt("defaultFont", 2);
            if (fontValue == 2)
                return;
            if (fontValue == 1)
                bodyEditor.setCurrentTextSize(FontSizeActivity.editorFontSizes[0]);
            if (fontValue == 2)
                bodyEditor.setCurrentTextSize(FontSizeActivity.editorFontSizes[1]);
            if (fontValue == 3)
                bodyEditor.setCurrentTextSize(FontSizeActivity.editorFontSizes[2]);
            if (fontValue == 4)
                bodyEditor.setCurrentTextSize(FontSizeActivity.editorFontSizes[3]);
        }
    }

    private void checkDarkTheme() {
        // darkMode is read once here, and all later color logic uses it. When the screen is
        // launched from a widget, the app-wide night mode is also forced to match it.
        darkMode = AppHelper.isDarkModeEnabled(this);
        if (widgetId > 0 || openedFromToolbarWidget) {
            AppCompatDelegate.setDefaultNightMode(
                    darkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void loadLabelsAndNote() {
        // Only for a stored note (noteId not negative). labelIds is cleared first so reloading
        // does not duplicate ids. The local noteModel is the managed query result and does not
        // replace the noteModel field.
        if (noteId >= 0) {
            if (!labelIds.isEmpty())
                labelIds.clear();
            Note noteModel = realm.where(Note.class).equalTo("id", noteId).findFirst();
            if (noteModel != null) {
                savedTitle = noteModel.getTitle();
                savedBody = noteModel.getBody();
                currentColor = noteModel.getColor();
                hiddenFlag = noteModel.isHidden();
                labelIds.addAll(noteModel.getLabelIds());
                // Wallpaper, blur and font fall back to the values the defaults set when the note
                // has none; a stored blur of 0 counts as none.
                backgroundPath = noteModel.getWallpaperPath() != null ? noteModel.getWallpaperPath() : backgroundPath;
                backgroundBlur = noteModel.getBlurRadius() != 0 ? noteModel.getBlurRadius() : backgroundBlur;
                fontStyleCode = noteModel.getFontStyle() != null ? noteModel.getFontStyle() : fontStyleCode;
                loadTypeface();

                titleEdit.setText(savedTitle);
                // A note without a stored font style gets its body as plain text. Otherwise the
                // body is parsed from HTML into spans, which matches saveNote, since it always
                // writes HTML together with a font style.
                if (noteModel.getFontStyle() == null)
                    bodyEditor.setText(savedBody);
                else {
                    SpannableStringBuilder builder = AppHelper.htmlToSpannable(bodyEditor, savedBody);
                    bodyEditor.setText(builder);
                }

                // A wallpaper file still on disk takes priority over the color. Otherwise
                // applyColorOption restores the stored color, including the dark-mode swap and
                // contrast handling.
                if (AppHelper.fileExists(backgroundPath)) {
                    bodyEditor.applyTextColor(Color.BLACK);
                    setWallpaper(noteModel.getWallpaperPath());
                } else
                    applyColorOption(currentColor);
            }
        }

        // Also runs for new notes, where the empty id array matches no labels. The async results
        // keep notifying the listener, so label changes made while the editor is open refresh the
        // chips.
        Integer[] ids = labelIds.toArray(new Integer[labelIds.size()]);
        realm.where(Label.class)
                .in("id", ids)
                .sort("id", Sort.ASCENDING)
                .findAllAsync()
                .addChangeListener(new RealmChangeListener<RealmResults<Label>>() {
                    @Override
                    public void onChange(RealmResults<Label> labels) {
                        labelAdapter.updateData(labels);
                    }
                });
    }

    private void applyDefaultTemplate() {
        // A template applies only to a new note, only when enabled in settings, and only when its
        // body is not empty. An empty template title is allowed.
        if (noteId >= 0)
            return;
        boolean status = settingsPrefs.getBoolean(TemplateActivity.KEY_STATUS, false);
        if (!status)
            return;
        String title = settingsPrefs.getString(TemplateActivity.KEY_TITLE, "");
        String body = settingsPrefs.getString(TemplateActivity.KEY_BODY, "");
        if (body.isEmpty())
            return;
        titleEdit.setText(title);
        // The template body is set as plain text and is not parsed as HTML.
        bodyEditor.setText(body);
        logEvent("enabled_default_template", "EnabledDefaultTemplate");
    }

    private void setupEditMode() {
        // In view mode the focus setup is skipped, and LinkMovementMethod makes links in the body
        // tappable. enterEditMode switches to editing later.
        if (editMode) {
            titleEdit.setFocusableInTouchMode(true);
            bodyEditor.setFocusableInTouchMode(true);
            bodyEditor.enableFormatting();
            editModeIcon.setVisibility(View.GONE);
            emojiBar.setVisibility(View.VISIBLE);
        } else {
            bodyEditor.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void loadTypeface() {
        // fontStyleCode is a file name inside the app's files directory. A font that was never
        // downloaded leaves the current typeface as it is, and nothing is thrown.
        File file = new File(getApplicationContext().getFilesDir(), fontStyleCode);
        if (file.exists()) {
            Typeface typeface = Typeface.createFromFile(file);
            bodyEditor.setTypeface(typeface);
        }
    }

    private void setupEmojiPopup() {
        // The popup is attached to the root view and types into bodyEditor. While it is shown, the
        // button shows a keyboard icon, and the same button toggles it back.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView)
                .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        emojiButton.setImageResource(R.drawable.ic_keyboard_edit);
                    }
                })
                .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        emojiButton.setImageResource(R.drawable.ic_emoji_editor);
                    }
                })
                .build(bodyEditor);
    }

    private void requestRecordAudio() {
        // Speech recognition starts only once RECORD_AUDIO is granted. A rationale prompt simply
        // continues the request, and a denial shows a toast.
        Dexter.withContext(this)
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startSpeechRecognition();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(EditorActivity.this,
                                getResources().getString(R.string.record_audio_permission_denied), Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                            PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    private void initAnalytics() {
        // Must run before any logEvent call, because logEvent uses analytics. That is why onCreate
        // calls this first.
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("view_editor_activity", "ViewEditorActivity");
    }

    private void hideOverlays() {
        // Closes whichever of the three picker cards is open. Normally at most one is visible,
        // because each toggle hides the other two.
        if (textColorBar.getVisibility() == View.VISIBLE)
            textColorBar.setVisibility(View.GONE);
        if (textBackgroundBar.getVisibility() == View.VISIBLE)
            textBackgroundBar.setVisibility(View.GONE);
        if (textSizeBar.getVisibility() == View.VISIBLE)
            textSizeBar.setVisibility(View.GONE);
    }

    private void enterEditMode() {
        // Does nothing when already editing. Besides focusability, it sets editMode, so
        // afterTextChanged starts showing the undo and redo bar for non-empty text.
        if (!editMode) {
            titleEdit.setFocusable(true);
            titleEdit.setFocusableInTouchMode(true);
            bodyEditor.setFocusable(true);
            bodyEditor.setFocusableInTouchMode(true);
            editModeIcon.setVisibility(View.GONE);
            emojiBar.setVisibility(View.VISIBLE);
            editMode = true;
            bodyEditor.enableFormatting();
        }
    }

    private void showBackgroundDialog() {
        // Sizes the dialog to the full physical screen including both system bars; for example,
        // heightPixels 2200 plus bars of 63 and 126 gives 2389.
        DisplayMetrics metrics = AppHelper.getDisplayMetrics(this);
        int statusBarHeight = AppHelper.getStatusBarHeight(this);
        int navigationBarHeight = AppHelper.getNavigationBarHeight(this);
        float width = metrics.widthPixels;
        float height = metrics.heightPixels
                + (statusBarHeight + navigationBarHeight);

        BackgroundDialog dialog = new BackgroundDialog(this, currentColor, width, height);
        dialog.setColorListener(this);
        dialog.setWallpaperListener(this);
        dialog.setBlurRequestListener(this);
        dialog.setCustomizeListener(this);
        dialog.show();
    }

    private void toggleTextColorBar() {
        // Flips this card and closes the other two, so at most one picker card stays open.
        boolean visible = textColorBar.getVisibility() == View.VISIBLE;
        textColorBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (textSizeBar.getVisibility() == View.VISIBLE)
            textSizeBar.setVisibility(View.GONE);
        if (textBackgroundBar.getVisibility() == View.VISIBLE)
            textBackgroundBar.setVisibility(View.GONE);
    }

    /**
     * Same rule as toggleTextColorBar, applied to the highlight card.
     */
    private void toggleTextBackgroundBar() {
        boolean visible = textBackgroundBar.getVisibility() == View.VISIBLE;
        textBackgroundBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (textSizeBar.getVisibility() == View.VISIBLE)
            textSizeBar.setVisibility(View.GONE);
        if (textColorBar.getVisibility() == View.VISIBLE)
            textColorBar.setVisibility(View.GONE);
    }

    /**
     * Same rule, applied to the size card.
     */
    private void toggleTextSizeBar() {
        boolean visible = textSizeBar.getVisibility() == View.VISIBLE;
        textSizeBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (textColorBar.getVisibility() == View.VISIBLE)
            textColorBar.setVisibility(View.GONE);
        if (textBackgroundBar.getVisibility() == View.VISIBLE)
            textBackgroundBar.setVisibility(View.GONE);
    }

    /**
     * Applies to the editor's selection or typing position, then moves the check mark to the
     * matching swatch. A custom color matches no swatch, so every mark hides.
     */
    private void setTextColor(int color) {
        bodyEditor.applyTextColor(color);
        updateTextColorSelection(color);
    }

    private void deleteNote() {
        // Moves the note to trash instead of removing the row. noteDeleted is set before finish so
        // that onDestroy's saveNote returns early, since saveNote would otherwise write the note
        // back with trash set to false.
        logEvent("delete_note_editor", "DeleteNoteEditor");
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                Note note = r.where(Note.class).equalTo("id", noteId).findFirst();
                if (note != null) {
                    note.setTrash(true);
                    r.copyToRealmOrUpdate(note);
                    noteDeleted = true;
                    // Widgets showing this note are refreshed before the screen closes. If no note
                    // has this id, nothing changes and the screen stays open.
                    if (noteId >= 0)
                        AppHelper.refreshWidgetsByPosition(getApplicationContext(), notePrefs, noteId);
                    finish();
                }
            }
        });
    }

    private void saveNote() {
        // Nothing is saved after a delete or when the body is blank after trimming. So clearing a
        // note's text never overwrites the stored version, and an empty note is never created.
        if (noteDeleted || bodyEditor.getText().toString().trim().isEmpty())
            return;
        // Seconds, not milliseconds: 12345 ms becomes 12.
        final long timestampSeconds = System.currentTimeMillis() / 1000;
        final String title = titleEdit.getText().toString().trim();
        // The body is stored as HTML so spans survive. Comparing that HTML with savedBody catches
        // formatting edits as well as text edits.
        final String body = AppHelper.editableToHtml(bodyEditor.getText());
        // For a new note, savedTitle and savedBody are empty, so any non-blank body passes. The
        // flags force a write for color, wallpaper, blur, label or font changes that leave the
        // text unchanged.
        if (!savedTitle.equals(title) ||
                !savedBody.equals(body) ||
                contentChanged ||
                labelsChanged ||
                fontChanged) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    // Ghi chú đang được đánh dấu luôn được đẩy lên trên ghi chú vừa lưu.
                    Note onTop = r.where(Note.class).equalTo("isMarked", Boolean.TRUE).findFirst();
                    // The marked note itself is skipped. For another marked note, a date 5 seconds
                    // ahead keeps it newer than timestampSeconds: a save at 1000 gives it 1005.
                    if (onTop != null && onTop.getId() != noteId) {
                        onTop.setDate((System.currentTimeMillis() / 1000) + 5);
                        r.copyToRealmOrUpdate(onTop);
                    }
                    // An existing note is reloaded as an unmanaged copy, and copyToRealmOrUpdate
                    // merges it back by id. If the row has disappeared, the current noteModel
                    // field is reused under this id.
                    if (noteId >= 0) {
                        // Ghi chú đã lưu làm gốc, nên các trường không đặt dưới đây (lưu trữ, khóa, ưu tiên...) được giữ.
                        Note stored = r.where(Note.class).equalTo("id", noteId).findFirst();
                        if (stored != null)
                            noteModel = r.copyFromRealm(stored);
                        noteModel.setId(noteId);
                    } else {
                        // A new id is one past the largest existing id, or 1 for an empty table;
                        // ids 3, 7 and 9 give 10. noteId is updated inside the transaction, so
                        // later saves and onSaveInstanceState reuse this row.
                        Number maxId = r.where(Note.class).max("id");
                        long nextId = (maxId != null) ? (maxId.intValue() + 1) : 1;
                        noteModel.setId(nextId);
                        noteId = nextId;
                    }
                    noteModel.setTitle(title);
                    noteModel.setBody(body);
                    noteModel.setDate(timestampSeconds);
                    noteModel.setCalendarDate(calendarDate);
                    noteModel.setColor(currentColor);
                    // Style and position are reset to 0 and trash is cleared on every save. The
                    // hidden flag keeps the value read when the note was loaded.
                    noteModel.setStyle(0);
                    noteModel.setPosition(0);
                    noteModel.setWallpaperPath(backgroundPath);
                    noteModel.setFontStyle(fontStyleCode);
                    noteModel.setBlurRadius(backgroundBlur);
                    noteModel.setTrash(false);
                    noteModel.setHidden(hiddenFlag);
                    // Marked stays true only when the first marked note found is this same note.
                    noteModel.setMarked(onTop != null && onTop.getId() == noteModel.getId());
                    noteModel.setLabelIds(labelIds);
                    r.copyToRealmOrUpdate(noteModel);
                }
            });
            // The toast shows only when something was actually written.
            Toast.makeText(this, getResources().getString(R.string.toast_saved), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateAdVisibility() {
        // Subscribers get an invisible container, which still takes up its layout space. Everyone
        // else gets a banner loaded after layout.
        boolean isPremium = AppHelper.isSubscribed(this);
        if (isPremium) {
            FrameLayout adContainer = findViewById(R.id.frame_ad_view_container_editor);
            adContainer.setVisibility(View.INVISIBLE);
        } else {
            initAdContainer();
        }
    }

    private void setIconTint(final int color) {
        // Used for dark-mode contrast: the top icons and the title take the given color, while
        // both hints use the system tab indicator color.
        editModeIcon.setImageTintList(ColorStateList.valueOf(color));
        closeNoteIcon.setImageTintList(ColorStateList.valueOf(color));
        undoIcon.setImageTintList(ColorStateList.valueOf(color));
        redoIcon.setImageTintList(ColorStateList.valueOf(color));
        titleEdit.setHintTextColor(getResources().getColor(android.R.color.tab_indicator_text));
        titleEdit.setTextColor(color);
        bodyEditor.setHintTextColor(getResources().getColor(android.R.color.tab_indicator_text));
    }

    private void shareNote() {
        logEvent("share_note_editor", "ShareNoteEditor");
        // Shares plain text only, so formatting and links are dropped. A blank body is refused
        // with a toast.
        String body = bodyEditor.getText().toString().trim();
        if (body.isEmpty()) {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.toast_note_empty),
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.context_share)));
    }

    private void openLabelSelection() {
        // The current ids are copied into an ArrayList for the intent. The result comes back under
        // selectedLabelIds in onActivityResult with labelRequestCode.
        Intent intent = new Intent(this, LabelSelectionActivity.class);
        ArrayList<Integer> selectedLabels = new ArrayList<>();
        selectedLabels.addAll(labelIds);
        intent.putIntegerArrayListExtra("storedLabelIds", selectedLabels);
        startActivityForResult(intent, labelRequestCode);
    }

    private void showTemplateDialog() {
        logEvent("view_template_dialog_editor", "ViewTemplateDialogEditor");
        // The dialog receives this activity's Realm, which stays open until onDestroy.
        TemplateDialog dialog = new TemplateDialog(this, realm);
        dialog.setTemplateListener(new TemplateDialog.OnTemplateSelectedListener() {
            @Override
            public void onTemplateSelected(String templateBody) {
                // An empty template is ignored. Otherwise the template replaces a blank body or is
                // appended after one empty line: body "Notes" plus template "A" gives "Notes", an
                // empty line, then "A".
                if (templateBody.isEmpty())
                    return;
                if (bodyEditor.getText().toString().trim().isEmpty())
                    bodyEditor.setText(templateBody);
                else
                    bodyEditor.setText(bodyEditor.getText().append("\n\n").append(templateBody));
                logEvent("set_template_editor", "SetTemplateEditor");
            }
        });
        dialog.show();
    }

    private void showQrCodeDialog() {
        logEvent("view_qrcode_editor", "ViewQRCodeEditor");
        // The QR dialog gets the trimmed plain text and the dark-mode flag. A blank note is
        // refused.
        String body = bodyEditor.getText().toString().trim();
        if (body.isEmpty()) {
            Toast.makeText(EditorActivity.this, getResources().getString(R.string.toast_note_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        NoteQrDialog dialog = new NoteQrDialog(this, body, darkMode);
        dialog.show();
    }

    private void showColorPicker(final int request) {
        // A non-cancelable dialog with its own OK and Cancel buttons. The request code decides
        // whether the picked color becomes the text color or the highlight.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_palette_picker_color, null);
        final ColorPickerView pickerView = dialogView.findViewById(R.id.colorPalettePickerView);
        pickerView.setFlagView(new ColorFlagView(this, R.layout.custom_flag_color_picker));

        FrameLayout okBtn = dialogView.findViewById(R.id.card_ok_color_picker_view);
        FrameLayout cancelBtn = dialogView.findViewById(R.id.card_cancel_color_picker_view);

        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        DisplayMetrics metrics = AppHelper.getDisplayMetrics(this);
        // The dialog is three quarters of the screen width: 1080 px gives 810 px. setLayout
        // follows show, once the dialog window exists.
        int screenWidth = (metrics.widthPixels * 6) / 8;
        dialog.show();
        dialog.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorEnvelope envelope = pickerView.getColorEnvelope();
                // Only the two custom request codes are handled. Any other code simply closes the
                // dialog.
                if (request == customTextColorRequest)
                    setTextColor(envelope.getColor());
                if (request == customBackgroundRequest)
                    setTextBackground(envelope.getColor());
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void toggleBold() {
        // The cached flag is flipped, passed to the editor, and mirrored on the icon.
        // onFormatStateChanged resyncs the flag when the cursor moves, so a toggle starts from the
        // style at the cursor.
        boldEnabled = !boldEnabled;
        bodyEditor.setBold(boldEnabled);
        boldIcon.setSelected(boldEnabled);
    }

    private void toggleItalic() {
        italicEnabled = !italicEnabled;
        bodyEditor.setItalic(italicEnabled);
        italicIcon.setSelected(italicEnabled);
    }

    private void toggleUnderline() {
        underlineEnabled = !underlineEnabled;
        bodyEditor.setUnderline(underlineEnabled);
        underlineIcon.setSelected(underlineEnabled);
    }

    private void toggleStrike() {
        strikeEnabled = !strikeEnabled;
        bodyEditor.setStrikethrough(strikeEnabled);
        strikeIcon.setSelected(strikeEnabled);
    }

    private void exportNote() {
        logEvent("view_export_editor", "ViewExportEditor");
        // Export gets the plain text together with the unwrapped context kept in
        // attachBaseContext, rather than the locale-wrapped activity.
        String body = bodyEditor.getText().toString().trim();
        if (body.isEmpty()) {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.toast_note_empty),
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        ExportNoteDialog dialog = new ExportNoteDialog(this, baseContext, body);
        dialog.show();
    }

    private void hideFormatBar() {
        // Closing the format bar restores the emoji bar and also closes any open picker card, so
        // no card is left showing without its bar.
        textFormatLayout.setVisibility(View.GONE);
        emojiBar.setVisibility(View.VISIBLE);
        if (textSizeBar.getVisibility() == View.VISIBLE)
            textSizeBar.setVisibility(View.GONE);
        if (textColorBar.getVisibility() == View.VISIBLE)
            textColorBar.setVisibility(View.GONE);
        if (textBackgroundBar.getVisibility() == View.VISIBLE)
            textBackgroundBar.setVisibility(View.GONE);
    }

    private void hideAlignBar() {
        textAlignLayout.setVisibility(View.GONE);
        emojiBar.setVisibility(View.VISIBLE);
    }

    private void applyBackgroundColor(int color) {
        // The window bars and the root background take the same color, and currentColor is updated
        // so that saveNote stores it.
        setWindowColors(color);
        this.currentColor = color;
        rootView.setBackgroundColor(color);
    }

    private void updateTextSizeSelection(int fontSize) {
        // The marks run in reverse index order: H1 marks editorFontSizes[3] and H4 marks [0],
        // matching the onClick cases. A size matching no entry hides all four marks.
        selectedH1Icon.setVisibility(fontSize == FontSizeActivity.editorFontSizes[3] ? View.VISIBLE : View.GONE);
        selectedH2Icon.setVisibility(fontSize == FontSizeActivity.editorFontSizes[2] ? View.VISIBLE : View.GONE);
        selectedH3Icon.setVisibility(fontSize == FontSizeActivity.editorFontSizes[1] ? View.VISIBLE : View.GONE);
        selectedH4Icon.setVisibility(fontSize == FontSizeActivity.editorFontSizes[0] ? View.VISIBLE : View.GONE);
    }

    private void updateBackgroundSelection(int bg) {
        // The compared values must match those used by onClick and the swatch tints. TRANSPARENT
        // from the clear button matches none, so every mark hides.
        selectedYellowBgIcon.setVisibility(bg == Color.YELLOW ? View.VISIBLE : View.GONE);
        selectedPinkBgIcon.setVisibility(bg == Color.parseColor("#FFC0CB") ? View.VISIBLE : View.GONE);
        selectedRedBgIcon.setVisibility(bg == Color.RED ? View.VISIBLE : View.GONE);
        selectedOrangeBgIcon.setVisibility(bg == Color.parseColor("#FFA500") ? View.VISIBLE : View.GONE);
        selectedGreenBgIcon.setVisibility(bg == Color.GREEN ? View.VISIBLE : View.GONE);
        selectedBlueBgIcon.setVisibility(bg == Color.BLUE ? View.VISIBLE : View.GONE);
    }

    private void updateTextColorSelection(int color) {
        // A custom color from the picker matches no swatch and hides every mark.
        selectedBlackColorIcon.setVisibility(color == Color.BLACK ? View.VISIBLE : View.GONE);
        selectedWhiteColorIcon.setVisibility(color == Color.WHITE ? View.VISIBLE : View.GONE);
        selectedRedColorIcon.setVisibility(color == Color.RED ? View.VISIBLE : View.GONE);
        selectedOrangeColorIcon.setVisibility(color == Color.parseColor("#FFA500") ? View.VISIBLE : View.GONE);
        selectedGreenColorIcon.setVisibility(color == Color.GREEN ? View.VISIBLE : View.GONE);
        selectedBlueColorIcon.setVisibility(color == Color.BLUE ? View.VISIBLE : View.GONE);
        selectedPurpleColorIcon.setVisibility(color == Color.parseColor("#800080") ? View.VISIBLE : View.GONE);
    }

    private void showMoreDialog() {
        // The chosen option comes back through onOptionSelected as an index from 0 to 6.
        MoreOptionsDialog dialog = new MoreOptionsDialog(this);
        dialog.setOptionListener(this);
        dialog.show();
    }

    private void insertLink() {
        // Requires a non-blank body and a non-empty selection with both ends set. A selection made
        // only of spaces is refused by the second check below.
        int start = bodyEditor.getSelectionStart();
        int end = bodyEditor.getSelectionEnd();
        boolean valid = !bodyEditor.getText().toString().trim().isEmpty()
                && start != end && start >= 0 && end >= 0;
        if (!valid) {
            Toast.makeText(this, getResources().getString(R.string.toast_select_text_link),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String selected = bodyEditor.getText().toString().substring(start, end);
        if (selected.trim().isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.toast_select_text_link),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // When the cursor is on a link, as last reported by onFormatStateChanged, the button
        // removes links. Otherwise the dialog asks for a URL, a color and an underline choice.
        if (linkEnabled) {
            linkEnabled = !linkEnabled;
            bodyEditor.removeLinks();
            linkIcon.setSelected(linkEnabled);
        } else {
            LinkDialog dialog = createLinkDialog();
            dialog.show();
        }
    }

    private LinkDialog createLinkDialog() {
        LinkDialog dialog = new LinkDialog(this);
        dialog.setOnLinkSelectedListener(new LinkDialog.OnLinkSelectedListener() {
            @Override
            public void onLinkSelected(String url, int linkColor, boolean underline) {
                // The flag and icon change only when the dialog reports a chosen link.
                linkEnabled = !linkEnabled;
                bodyEditor.setLink(url, linkColor, underline);
                linkIcon.setSelected(linkEnabled);
            }
        });
        return dialog;
    }

    private void startSpeechRecognition() {
        // Reached only after RECORD_AUDIO is granted. If starting the intent throws, for example
        // when no app handles speech, the exception message is shown as a toast.
        try {
            startActivityForResult(speechIntent, speechRequestCode);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showFontPicker() {
        FontPickerDialog dialog = new FontPickerDialog(this);
        dialog.setDownloadListener(new FontPickerDialog.FontDownloadListener() {
            // The font applies to the whole body, and the text size is reset to
            // editorFontSizes[1]. fontChanged forces saveNote to store the new fontStyleCode even
            // if the text is unchanged. When the file is absent, both the font and the flag stay
            // as they were.
            @Override
            public void onFontDownloaded(String fontName, int position) {
                File file = new File(getApplicationContext().getFilesDir(), fontName);
                if (file.exists()) {
                    Typeface typeface = Typeface.createFromFile(file);
                    bodyEditor.setTypeface(typeface);
                    bodyEditor.setTextSize(FontSizeActivity.editorFontSizes[1]);
                    fontStyleCode = fontName;
                    fontChanged = true;
                } else {
                    Toast.makeText(EditorActivity.this,
                            getResources().getString(R.string.toast_font_does_not_exist), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    private void notifyAdCounter() {
        // Sent from finish, so that a local receiver registered for this exact action string
        // learns that the editor closed.
        Intent intent = new Intent("com.pentanote.ACTION_AD_COUNTER_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setupTextListeners() {
        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        bodyEditor.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Any focus change, whether gained or lost, turns the cursor on.
                        bodyEditor.setCursorVisible(true);
                    }
                });

        bodyEditor.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Touching the body closes the picker cards. Returning false lets the
                        // editor still handle the touch, so cursor placement and selection keep
                        // working.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            hideOverlays();
                        }
                        return false;
                    }
                });

        bodyEditor.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The undo and redo bar appears only for non-empty text in edit mode, and
                        // hides whenever the body becomes empty.
                        if (s.toString().length() == 0) {
                            undoRedoLayout.setVisibility(View.GONE);
                        } else {
                            if (editMode)
                                undoRedoLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private AdSize createBannerSize() {
        // The adaptive banner width is in dp: container pixels divided by density, so 1080 px at
        // density 2.75 gives 392 dp. A container not yet laid out (width 0) falls back to the full
        // screen width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float widthInUse = adContainer.getWidth();
        if (widthInUse == 0) {
            widthInUse = outMetrics.widthPixels;
        }
        int adWidth = (int) (widthInUse / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void applyBackgroundChange(int selectedColor) {
        // In light mode every background gets black text and light system bars, and the icon tint
        // is left alone. In dark mode, palette index 0 gets white text, white icons and dark-style
        // bars, and any other palette color gets black text and black icons. A color outside the
        // palette counts as index 0, because indexOfColor returns 0 for no match.
        if (!darkMode) {
            bodyEditor.applyTextColor(Color.BLACK);
            AppHelper.setLightSystemBars(this);
        } else {
            int colorIndex = indexOfColor(selectedColor);
            if (colorIndex == 0) {
                bodyEditor.applyTextColor(Color.WHITE);
                AppHelper.clearLightSystemBars(this);
            } else {
                bodyEditor.applyTextColor(Color.BLACK);
                AppHelper.setLightSystemBars(this);
            }
            setIconTint(colorIndex == 0 ? Color.WHITE : Color.BLACK);
        }
    }

    private void setTextBackground(int color) {
        bodyEditor.applyBackgroundColor(color);
        updateBackgroundSelection(color);
    }

    private void refreshDarkTint() {
        // Only in dark mode: on a wallpaper, the icons and title are tinted black to match the
        // black text applied to wallpapers.
        if (!darkMode)
            return;
        setIconTint(Color.BLACK);
    }

    private void saveDraft() {
        // Runs after saveNote in onDestroy, so a new note already has its id here. Widgets receive
        // trimmed plain text, and a blank body leaves them untouched.
        final String currentTitle = titleEdit.getText().toString().trim();
        final String currentBody = bodyEditor.getText().toString().trim();
        if (!currentBody.isEmpty()) {
            AppHelper.updateWidgetsForPosition(this, notePrefs, noteId, currentTitle, currentBody, null);
        }
    }

    private void applyColorOption(int selectedColor) {
        // Nền trắng và nền xám tối được hoán đổi theo chế độ sáng/tối.
        if (darkMode) {
            // The swap also updates currentColor, so the next save stores the variant that matches
            // the current mode: white becomes #303135 in dark mode, and #303135 becomes white in
            // light mode.
            if (selectedColor == Color.WHITE) {
                selectedColor = Color.parseColor("#303135");
                currentColor = selectedColor;
                bodyEditor.applyForegroundColor(Color.BLACK);
            }
        } else {
            if (selectedColor == Color.parseColor("#303135")) {
                selectedColor = Color.WHITE;
                currentColor = selectedColor;
                bodyEditor.applyForegroundColor(Color.WHITE);
            }
        }
        // After any swap, the bars and root view use the adjusted color. Text and icon contrast
        // then follow the same rule as applyBackgroundChange, with index 0 or an unmatched color
        // giving white text in dark mode.
        setWindowColors(selectedColor);
        rootView.setBackgroundColor(selectedColor);

        if (!darkMode) {
            bodyEditor.applyTextColor(Color.BLACK);
        } else {
            int colorIndex = indexOfColor(selectedColor);
            if (colorIndex == 0) {
                bodyEditor.applyTextColor(Color.WHITE);
                setIconTint(Color.WHITE);
                AppHelper.clearLightSystemBars(this);
            } else {
                bodyEditor.applyTextColor(Color.BLACK);
                setIconTint(Color.BLACK);
                AppHelper.setLightSystemBars(this);
            }
        }
    }

    private void setWindowColors(int colorValue) {
        Window window = getWindow();
        // The translucent status flag must be cleared and system bar backgrounds enabled,
        // otherwise setStatusBarColor and setNavigationBarColor have no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(colorValue);
        window.setNavigationBarColor(colorValue);
    }

    private void setWallpaper(String bgPath) {
        AppHelper.setTranslucentSystemBars(this);
        // The root view turns transparent so that the wallpaper, set as the window background
        // drawable, shows through.
        rootView.setBackgroundColor(Color.TRANSPARENT);
        try {
            // backgroundBitmap keeps the unblurred image, so onBlurChanged blurs from the original
            // each time instead of blurring an already blurred image. A blur of 0 shows the image
            // as it is.
            Bitmap bgImage = BitmapFactory.decodeFile(bgPath);
            backgroundBitmap = bgImage;
            if (backgroundBlur == 0.0f) {
                getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
            } else {
                Bitmap blurImage = AppHelper.blurBitmapScaled(this, bgImage, 4, backgroundBlur);
                getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), blurImage));
            }
            refreshDarkTint();
        } catch (Exception e) {
            // Any exception from decoding or blurring is only printed. The root view stays
            // transparent.
            e.printStackTrace();
        }
    }

    private int indexOfColor(int selectedColor) {
        // A linear search of the palette. A color not in it returns 0, the same as the first
        // entry; for example, a color outside the palette gets white text in dark mode.
        for (int i = 0; i < colorArray.length; i++) {
            if (colorArray[i] == selectedColor)
                return i;
        }
        return 0;
    }

    private void cropImage(Uri uri) {
        // A random name in the cache directory gives each crop its own output file. The aspect
        // ratio equals the full screen including both system bars, so the cropped image fills the
        // window behind the bars.
        String imageName = UUID.randomUUID().toString();
        Uri destination = Uri.fromFile(new File(getCacheDir(), imageName + ".png"));
        DisplayMetrics metrics = AppHelper.getDisplayMetrics(EditorActivity.this);
        int statusBarHeight = AppHelper.getStatusBarHeight(EditorActivity.this);
        int navigationBarHeight = AppHelper.getNavigationBarHeight(EditorActivity.this);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels + (statusBarHeight + navigationBarHeight);
        UCrop.of(uri, destination)
                .withAspectRatio(AppHelper.toFloat(width), AppHelper.intToFloat(height))
                .start(EditorActivity.this);
    }

    private void logEvent(String btnId, String eventName) {
        // Every event carries the button id under btn_id and is logged under the given event name.
        Bundle params = new Bundle();
        params.putString("btn_id", btnId);
        analytics.logEvent(eventName, params);
    }

    private void setTextSize(int fontSize) {
        // Applies the size to the selection as an absolute value, then moves the size card's mark
        // to match.
        bodyEditor.applyAbsoluteSize(fontSize);
        updateTextSizeSelection(fontSize);
    }

    /**
     * A color picked in BackgroundDialog replaces any wallpaper: the path is cleared so saveNote
     * stores the color instead. A value of 0 is ignored. Color setup runs before the analytics
     * event.
     */
    @Override
    public void onColorSelected(int color) {
        if (color == 0)
            return;
        applyBackgroundColor(color);
        contentChanged = true;
        backgroundPath = "";
        applyBackgroundChange(color);
        logEvent("set_color_editor", "SetColorEditor");
    }

    /**
     * Blur only applies to a wallpaper, so without one this warns and leaves the background sheet
     * open. Otherwise the sheet is dismissed and the blur dialog opens without dimming, so the
     * wallpaper stays visible while the blur is adjusted.
     */
    @Override
    public void onBlurRequested(BottomSheetDialog dialog) {
        if (backgroundPath.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.toast_warning_set_wallpaper),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.dismiss();
        BlurWallpaperDialog blurDialog = new BlurWallpaperDialog(this, backgroundBlur);
        blurDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        blurDialog.setOnBlurChangedListener(this);
        blurDialog.show();
    }

    /**
     * Each change re-blurs the original backgroundBitmap, so values can go up and down without
     * compounding. Negative values, a missing wallpaper path or a missing bitmap are ignored.
     * contentChanged makes saveNote store the new radius.
     */
    @Override
    public void onBlurChanged(float blurRadius) {
        if (blurRadius < 0)
            return;
        if (backgroundPath.isEmpty())
            return;
        if (backgroundBitmap == null)
            return;
        backgroundBlur = blurRadius;
        contentChanged = true;
        if (blurRadius == 0.0f) {
            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
        } else {
            Bitmap blurImage = AppHelper.blurBitmapScaled(getApplicationContext(), backgroundBitmap, 4, blurRadius);
            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), blurImage));
        }
    }

    /**
     * The raw context is kept for ExportNoteDialog before the activity's context is wrapped by
     * LocaleContextWrapper.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        baseContext = newBase;
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Order matters here. Analytics comes before any logEvent, extras come before checkDarkTheme
     * because it reads widgetId, and dark mode comes before loadContent because the color logic
     * reads darkMode. saveWidget runs last because it needs notePrefs and the final noteId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        initAnalytics();
        readIntentExtras();
        // On recreation, the saved id replaces the one from the extras. This is how a new note
        // saved in onSaveInstanceState is reopened instead of being duplicated.
        if (savedInstanceState != null)
            noteId = savedInstanceState.getLong("position_id", noteId);
        checkDarkTheme();
        setupAll();
        loadContent();
        updateAdVisibility();
        saveWidget();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ghi chú mới được lưu ngay và giữ ID, để màn hình tạo lại sửa cùng ghi chú thay vì tạo bản sao.
        if (noteId < 0)
            saveNote();
        // If the body is blank, saveNote writes nothing and noteId stays -1, so the recreated
        // screen starts a new note again.
        outState.putLong("position_id", noteId);
    }

    /**
     * The ad is destroyed first. saveNote uses realm, so it runs before realm.close. saveDraft
     * follows saveNote so that a new note already has its id when the widgets are updated.
     */
    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        saveNote();
        saveDraft();
        realm.close();
        super.onDestroy();
    }

    /**
     * Four results arrive here: label selection, speech, the gallery pick with request code 2024
     * from onCustomizeRequested, and UCrop's crop. The pick leads to cropImage, whose result then
     * arrives as REQUEST_CROP.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == labelRequestCode) {
            if (resultCode == RESULT_OK) {
                final ArrayList<Integer> selectedLabels = data.getIntegerArrayListExtra("selectedLabelIds");
                // A list with the same ids in the same order returns early. Otherwise the ids are
                // replaced and labelsChanged forces the next save.
                if (selectedLabels.equals(labelIds))
                    return;
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        if (!labelIds.isEmpty())
                            labelIds.clear();
                        labelIds.addAll(selectedLabels);
                        labelsChanged = true;
                    }
                });
                // An existing note is saved at once so its labels persist. A new note keeps them
                // in labelIds until its first save.
                if (noteId >= 0)
                    saveNote();

                // A synchronous query refreshes the chips immediately, sorted by id like the
                // initial async query.
                Integer[] ids = labelIds.toArray(new Integer[labelIds.size()]);
                RealmResults<Label> orderedLabels = realm.where(Label.class)
                        .in("id", ids)
                        .sort("id", Sort.ASCENDING)
                        .findAll();
                labelAdapter.updateData(orderedLabels);
            }
        } else if (requestCode == speechRequestCode) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognition result is used. It is appended after a space, or it
                // replaces a blank body.
                if (!bodyEditor.getText().toString().trim().isEmpty())
                    bodyEditor.setText(bodyEditor.getText().append(" ").append(results.get(0)));
                else
                    bodyEditor.setText(results.get(0));
            }
        } else if (requestCode == 2024) {
            if (resultCode == RESULT_OK && data != null) {
                // The picked image is not used directly. It goes through the cropper first.
                Uri uri = data.getData();
                cropImage(uri);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // A cancelled crop or missing output data leaves the wallpaper unchanged.
            if (resultCode == RESULT_OK && data != null) {
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    // The crop output is copied to a PNG, and that path becomes the wallpaper. An
                    // empty path means nothing was copied, and the current wallpaper stays.
                    String copiedPath = AppHelper.copyUriToPng(this, resultUri);
                    if (!copiedPath.isEmpty()) {
                        // Ảnh nền tự chọn trước đó (không thuộc bộ mặc định, không phải ảnh nền mặc định của cài đặt) được xóa.
                        int oldIndex = AppHelper.extractWallpaperId(backgroundPath);
                        if (oldIndex < 0 && !backgroundPath.equals(colorPrefs.getString("defaultWallpaper", "")))
                            AppHelper.deleteFile(backgroundPath);
                        backgroundPath = copiedPath;
                        setWallpaper(backgroundPath);
                        contentChanged = true;
                    }
                    // Logged whenever the crop returned a URI, whether or not the copy produced a
                    // path.
                    logEvent("set_custom_background_editor", "SetCustomBackgroundEditor");
                }
            }
        }
    }

    /**
     * The banner is paused and resumed with the activity. adView stays null when no banner was
     * created, as for subscribers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * Every finish, including the one from deleteNote and from the close button, broadcasts the ad
     * counter action after finishing.
     */
    @Override
    public void finish() {
        super.finish();
        notifyAdCounter();
    }

    /**
     * Called by the editor with the style at the cursor. The cached flags are replaced so the next
     * toggle flips from the text's real style: moving into bold text sets boldEnabled, so the next
     * tap calls setBold(false). The color, highlight and size marks are refreshed the same way.
     */
    @Override
    public void onFormatStateChanged(boolean bold, boolean italic, boolean underline, boolean strikethrough,
            boolean link, int textColor, int background, int size) {
        boldEnabled = bold;
        boldIcon.setSelected(bold);
        italicEnabled = italic;
        italicIcon.setSelected(italic);
        underlineEnabled = underline;
        underlineIcon.setSelected(underline);
        strikeEnabled = strikethrough;
        strikeIcon.setSelected(strikethrough);
        linkEnabled = link;
        linkIcon.setSelected(link);
        updateTextColorSelection(textColor);
        updateBackgroundSelection(background);
        updateTextSizeSelection(size);
    }

    /**
     * Indexes from MoreOptionsDialog: 0 speech, 1 template, 2 labels, 3 QR code, 4 share, 5
     * export, 6 delete. Negative values and any value above 6 do nothing.
     */
    @Override
    public void onOptionSelected(int option) {
        if (option < 0)
            return;
        else if (option == 0) {
            logEvent("speech_note_editor", "SpeechNoteEditor");
            requestRecordAudio();
        } else if (option == 1)
            showTemplateDialog();
        else if (option == 2)
            openLabelSelection();
        else if (option == 3)
            showQrCodeDialog();
        else if (option == 4)
            shareNote();
        else if (option == 5) {
            exportNote();
        } else if (option == 6) {
            deleteNote();
        }
    }

    @Override
    public void onWarning(String message) {
        Toast.makeText(EditorActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * One dispatcher for all toolbar, format, align and swatch views, keyed on view id; ids not
     * listed are ignored. The color and size values here must stay in step with the swatch tints
     * and the selection-mark methods.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clicks on the card backgrounds land here and only log, so taps between swatches
            // change nothing.
            case R.id.cardTextBackground:
            case R.id.cardTextColorBar:
            case R.id.cardTextSizeBar:
                Log.d("EditorActivity", "onClick: ok");
                break;
            case R.id.etTitle:
                // Tapping the title closes the picker cards first.
                hideOverlays();
                titleEdit.setCursorVisible(true);
                break;
            case R.id.imv_align_left_editor:
                bodyEditor.alignNormal();
                break;
            case R.id.imv_align_center_editor:
                bodyEditor.alignCenter();
                break;
            case R.id.imv_align_right_editor:
                bodyEditor.alignOpposite();
                break;
            case R.id.imv_align_bullet_editor:
                bodyEditor.applyBulletList();
                break;
            case R.id.imv_align_number_editor:
                bodyEditor.applyNumberList();
                break;
            case R.id.imv_quote_editor:
                bodyEditor.applyQuote();
                break;
            case R.id.imv_link_editor:
                insertLink();
                break;
            case R.id.frame_red_text_background_edit:
                setTextBackground(Color.RED);
                break;
            case R.id.frame_green_text_background_edit:
                setTextBackground(Color.GREEN);
                break;
            case R.id.frame_blue_text_background_edit:
                setTextBackground(Color.BLUE);
                break;
            case R.id.frame_yellow_text_background_edit:
                setTextBackground(Color.YELLOW);
                break;
            case R.id.frame_pink_text_background_edit:
                setTextBackground(Color.parseColor("#FFC0CB"));
                break;
            case R.id.frame_orange_text_background_edit:
                setTextBackground(Color.parseColor("#FFA500"));
                break;
            case R.id.frame_clear_text_background_edit:
                // Clearing applies Color.TRANSPARENT, which matches no swatch, so every highlight
                // mark hides.
                setTextBackground(Color.TRANSPARENT);
                break;
            case R.id.frame_black_text_color_edit:
                setTextColor(Color.BLACK);
                break;
            case R.id.frame_white_text_color_edit:
                setTextColor(Color.WHITE);
                break;
            case R.id.frame_red_text_color_edit:
                setTextColor(Color.RED);
                break;
            case R.id.frame_orange_text_color_edit:
                setTextColor(Color.parseColor("#FFA500"));
                break;
            case R.id.frame_green_text_color_edit:
                setTextColor(Color.GREEN);
                break;
            case R.id.frame_blue_text_color_edit:
                setTextColor(Color.BLUE);
                break;
            case R.id.frame_purple_text_color_edit:
                setTextColor(Color.parseColor("#800080"));
                break;
            case R.id.frame_h1_text_size_edit:
                // H1 uses the highest index and H4 the lowest, matching updateTextSizeSelection.
                setTextSize(FontSizeActivity.editorFontSizes[3]);
                break;
            case R.id.frame_h2_text_size_edit:
                setTextSize(FontSizeActivity.editorFontSizes[2]);
                break;
            case R.id.frame_h3_text_size_edit:
                setTextSize(FontSizeActivity.editorFontSizes[1]);
                break;
            case R.id.frame_h4_text_size_edit:
                setTextSize(FontSizeActivity.editorFontSizes[0]);
                break;
            case R.id.imv_custom_text_color_edit:
                showColorPicker(customTextColorRequest);
                break;
            case R.id.imv_custom_text_background_edit:
                showColorPicker(customBackgroundRequest);
                break;
            // This button opens the whole format bar in place of the emoji bar, not the color card
            // directly.
            case R.id.imv_text_color_edit:
                emojiBar.setVisibility(View.GONE);
                textFormatLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imv_align_edit:
                emojiBar.setVisibility(View.GONE);
                textAlignLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imv_background_edit:
                hideOverlays();
                showBackgroundDialog();
                break;
            case R.id.imv_text_color_format_editor:
                toggleTextColorBar();
                break;
            case R.id.imv_text_foreground_format_editor:
                toggleTextBackgroundBar();
                break;
            case R.id.imv_text_bold_format_editor:
                toggleBold();
                break;
            case R.id.imv_text_italic_format_editor:
                toggleItalic();
                break;
            case R.id.imv_text_underline_format_editor:
                toggleUnderline();
                break;
            case R.id.imv_text_strike_format_editor:
                toggleStrike();
                break;
            case R.id.imv_text_size_format_editor:
                toggleTextSizeBar();
                break;
            case R.id.imv_font_edit:
                showFontPicker();
                break;
            case R.id.imv_close_text_format_editor:
                hideFormatBar();
                break;
            case R.id.imv_close_text_align_editor:
                hideAlignBar();
                break;
            case R.id.imv_emoji_edit:
                hideOverlays();
                emojiPopup.toggle();
                break;
            case R.id.imv_more_edit:
                hideOverlays();
                showMoreDialog();
                break;
            case R.id.imv_edit_mode:
                enterEditMode();
                break;
            case R.id.imv_close_note:
                finish();
                break;
            case R.id.imv_undo_edit:
                // Undo and redo do nothing at the ends of the history. In both cases, any open
                // picker card is closed.
                if (undoManager.canUndo())
                    undoManager.undo();
                hideOverlays();
                break;
            case R.id.imv_redo_edit:
                if (undoManager.canRedo())
                    undoManager.redo();
                hideOverlays();
                break;
        }
    }

    /**
     * Built-in wallpapers are looked up by file name in the app's files directory. A missing file
     * shows a toast, and choosing the wallpaper already in use does nothing, so contentChanged is
     * set only for a real change.
     */
    @Override
    public void onWallpaperSelected(int index, String fileName) {
        if (index < 0)
            return;
        File bgFile = new File(getFilesDir(), fileName);
        if (!bgFile.exists()) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_background_not_exist), Toast.LENGTH_SHORT).show();
        } else {
            if (!backgroundPath.equals(bgFile.getAbsolutePath())) {
                backgroundPath = bgFile.getAbsolutePath();
                contentChanged = true;
                setWallpaper(bgFile.getAbsolutePath());
                logEvent("set_background_editor", "SetBackgroundEditor");
            }
        }
    }

    /**
     * Opens the gallery with request code 2024. The result passes through cropImage and UCrop
     * before it becomes the wallpaper. The background sheet is left open.
     */
    @Override
    public void onCustomizeRequested(BottomSheetDialog dialog) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 2024);
    }
}
