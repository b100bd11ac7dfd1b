/*
 * Reads the text sizes from the "font_settings" section through PreferenceStore, parsing each
 * stored string as a float and falling back to a per-key default, and derives fixed sizes, the
 * system scale and colours from them. An instance drives the font adjustment screen. bindViews
 * wraps each bound size field and its step buttons in a Field, and start shows the saved values
 * and previews them. Every step clamps its field and runs the preview again, and save clamps and
 * stores each bound field before calling the close listener. bindViews must run before start,
 * because start, preview and save only see the fields it registered.
 */
package app.element.tabs;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.animation.PreferenceStore;
import app.animation.ViewUtils;
import ru.talvovan.app_288000005793.FontAdjustmentActivity;

/**
 * The user's text sizes (sp), kept in the settings section "font_settings", with the sizes and
 * colours derived from them; and the controller of the font adjustment screen, which changes
 * the sizes of one group (0 contacts, 1 messages, 2 marks) and saves them.
 */
public class AppSettings {

    static final String SECTION = "font_settings";

    /**
     * Keys of the adjustable sizes: each has a default in defaultOf and at most one Field on the
     * screen.
     */
    static final String CONTACT_USER = "contact_user_size";
    static final String CONTACT_ORG = "contact_org_size";
    static final String CONTACT_GROUP = "contact_group_size";
    static final String MESSAGES_TEXT = "messages_text_size";
    static final String MESSAGES_DATE = "messages_date_size";
    static final String MESSAGES_SPACING = "messages_line_spacing";
    static final String MARKS_TEXT = "marks_text_size";
    static final String MARKS_SPACING = "marks_line_spacing";

    /**
     * Clamping bounds used by Field.step and save: sizes stay within 8..40 and line spacings
     * within 0..20. A field counts as a spacing field only by having max equal to MAX_SPACING, so
     * this works only while the two maxima differ.
     */
    static final float MIN_SIZE = 8f, MAX_SIZE = 40f, MAX_SPACING = 20f;

    /**
     * Fixed base for the derived sizes below; no saved setting changes it.
     */
    private static final float BASE_TEXT_SIZE = 16f;

    /**
     * Default sp per key; keys not listed, such as the contact user and group sizes, get 16.
     */
    static float defaultOf(String key) {
        switch (key) {
            case CONTACT_ORG: return 13f;
            case MESSAGES_TEXT: case MARKS_TEXT: return 15f;
            case MESSAGES_DATE: return 11f;
            case MESSAGES_SPACING: case MARKS_SPACING: return 2f;
            default: return 16f;
        }
    }

    static float get(String key) {
        float v;
        try {
            // A missing key returns the "" default, whose parse throws, so an unset key (like any
            // unparsable text) yields the default from defaultOf.
            v = Float.parseFloat(PreferenceStore.getString(SECTION, key, "", false));
        } catch (NumberFormatException e) {
            v = defaultOf(key);
        }
        return v;
    }

    static void put(String key, float value) {
        PreferenceStore.putFloat(SECTION, key, value, true);
    }

    // ---- sizes (sp) ----

    public static float getNameFontSize() { return get(CONTACT_USER); }

    public static float getCompanyFontSize() { return get(CONTACT_ORG); }

    public static float getTitleSize() { return get(CONTACT_GROUP); }

    /** In px, as its callers set it. */
    public static float textSize() { return ViewUtils.spToPx(get(MESSAGES_TEXT), null); }

    public static float authorTextSize() { return textSize(); }

    /** In px, as its callers set it. */
    public static float dateTextSize() { return ViewUtils.spToPx(get(MESSAGES_DATE), null); }

    public static float lineSpacing() { return get(MESSAGES_SPACING); }

    public static float getMessageTextSize() { return get(MARKS_TEXT); }

    public static float marksLineSpacing() { return get(MARKS_SPACING); }

    /**
     * Two sp under the marks text: with the default 15 this gives 13.
     */
    public static float getElementSize() { return get(MARKS_TEXT) - 2f; }

    public static float getTextSize() { return BASE_TEXT_SIZE; }

    /**
     * From the base of 16: header and title 18, secondary and caption 14, subtitle and description
     * 13, count 12.
     */
    public static float getHeaderTextSize() { return getTextSize() + 2f; }

    public static float getTitleTextStyle() { return getTextSize() + 2f; }

    public static float getSubtitleTextStyle() { return getTextSize() - 3f; }

    public static float getSecondaryTextSize() { return getTextSize() - 2f; }

    public static float getCaptionTextSize() { return getTextSize() - 2f; }

    public static float getDescriptionSize() { return getTextSize() - 3f; }

    public static float getCountTextSize() { return getTextSize() - 4f; }

    /** The system's font scale. */
    public static float getScale() { return Resources.getSystem().getConfiguration().fontScale; }

    /** The text zoom (percent) of the web views. */
    public static float getTextZoom() { return 100f * getScale(); }

    /**
     * Width of the whole display in pixels, read from the system resources.
     */
    public static float getScreenWidth() { return Resources.getSystem().getDisplayMetrics().widthPixels; }

    // ---- fonts and colours ----

    public static Typeface getFontFamily() { return Typeface.SANS_SERIF; }

    public static Typeface getDateFont() { return getFontFamily(); }

    /** Titles on the app bar. */
    public static int getTitleColor() { return Color.WHITE; }

    public static int getSubtitleColor() { return Color.parseColor("#DDE6F0"); }

    // ---- the font adjustment screen ----

    public interface OnCloseListener {
        void onClose();
    }

    private final FontAdjustmentActivity activity;
    private final int type;
    private final OnCloseListener listener;

    /** One adjustable size: its key, its field and its step buttons. */
    private class Field {
        /**
         * The setting this field edits; max also decides the field's minimum (see MIN_SIZE).
         */
        final String key;
        final EditText value;
        final float max;

        Field(String key, EditText value, Button dec, Button inc, float max) {
            this.key = key;
            this.value = value;
            this.max = max;
            // Null buttons are skipped, so a field without step buttons is still read, previewed
            // and saved.
            if (dec != null) dec.setOnClickListener(v -> step(-1));
            if (inc != null) inc.setOnClickListener(v -> step(1));
        }

        float read() {
            try {
                // Typed text, trimmed; if it does not parse (empty, letters) the saved value is
                // used instead, so preview and save always get a number.
                return Float.parseFloat(value.getText().toString().trim());
            } catch (NumberFormatException e) {
                return get(key);
            }
        }

        void show(float v) {
            // Shown rounded to a whole number: 15.5 displays as 16, and the next read starts from
            // 16.
            value.setText(String.valueOf(Math.round(v)));
        }

        void step(int delta) {
            // A text size showing 40 plus 1 stays 40, and a spacing showing 0 minus 1 stays 0. A
            // field holding unparsable text steps from its saved value, for example saved 15 gives
            // 16.
            float min = max == MAX_SPACING ? 0f : MIN_SIZE;
            show(Math.max(min, Math.min(max, read() + delta)));
            preview();
        }
    }

    /**
     * Only the fields whose value view was passed to bindViews; start, preview and save all work
     * on this list.
     */
    private final java.util.ArrayList<Field> fields = new java.util.ArrayList<>();
    private TextView contactUserName, contactOrgName, contactGroupName, messagesText, messagesDate, marksText;

    public AppSettings(FontAdjustmentActivity activity, int type, OnCloseListener listener) {
        this.activity = activity;
        this.type = type;
        this.listener = listener;
    }

    public void bindViews(LinearLayout contactsMainLayout, TextView contactUserName, TextView contactOrgName,
                          TextView contactGroupName, ImageView contactGroupImg, Button contactUserSizeDecBtn, Button contactUserSizeIncBtn,
                          Button contactOrgSizeDecBtn, Button contactOrgSizeIncBtn, Button contactGroupSizeDecBtn,
                          Button contactGroupSizeIncBtn, LinearLayout messagesMainLayout, LinearLayout messagesMsgLayout, TextView messagesText,
                          TextView messagesDate, Button messagesTextSizeDecBtn, Button messagesTextSizeIncBtn, Button messagesDateSizeDecBtn,
                          Button messagesDateSizeIncBtn, Button messagesLineSpacingDecBtn, Button messagesLineSpacingIncBtn,
                          LinearLayout marksMainLayout, TextView marksText, Button saveBtn, View unused, EditText contactUserSizeValue,
                          EditText contactOrgSizeValue, EditText contactGroupSizeValue, EditText messagesTextSizeValue,
                          EditText messagesDateSizeValue, EditText messagesLineSpacingValue, EditText marksTextSizeValue,
                          EditText marksLineSpacingValue) {
        this.contactUserName = contactUserName;
        this.contactOrgName = contactOrgName;
        this.contactGroupName = contactGroupName;
        this.messagesText = messagesText;
        this.messagesDate = messagesDate;
        this.marksText = marksText;
        // A field is registered only when its value view exists, so a screen can pass null for the
        // other groups' views.
        if (contactUserSizeValue != null) fields.add(new Field(CONTACT_USER, contactUserSizeValue, contactUserSizeDecBtn, contactUserSizeIncBtn, MAX_SIZE));
        if (contactOrgSizeValue != null) fields.add(new Field(CONTACT_ORG, contactOrgSizeValue, contactOrgSizeDecBtn, contactOrgSizeIncBtn, MAX_SIZE));
        if (contactGroupSizeValue != null) fields.add(new Field(CONTACT_GROUP, contactGroupSizeValue, contactGroupSizeDecBtn, contactGroupSizeIncBtn, MAX_SIZE));
        if (messagesTextSizeValue != null) fields.add(new Field(MESSAGES_TEXT, messagesTextSizeValue, messagesTextSizeDecBtn, messagesTextSizeIncBtn, MAX_SIZE));
        if (messagesDateSizeValue != null) fields.add(new Field(MESSAGES_DATE, messagesDateSizeValue, messagesDateSizeDecBtn, messagesDateSizeIncBtn, MAX_SIZE));
        if (messagesLineSpacingValue != null) fields.add(new Field(MESSAGES_SPACING, messagesLineSpacingValue, messagesLineSpacingDecBtn, messagesLineSpacingIncBtn, MAX_SPACING));
        // The marks screen passes its step buttons in the messages' slots.
        if (marksTextSizeValue != null) fields.add(new Field(MARKS_TEXT, marksTextSizeValue, messagesTextSizeDecBtn, messagesTextSizeIncBtn, MAX_SIZE));
        if (marksLineSpacingValue != null) fields.add(new Field(MARKS_SPACING, marksLineSpacingValue, messagesLineSpacingDecBtn, messagesLineSpacingIncBtn, MAX_SPACING));
        if (saveBtn != null) saveBtn.setOnClickListener(v -> save());
    }

    /** Shows the saved sizes and the preview. */
    public void start() {
        for (Field f : fields) f.show(get(f.key));
        preview();
    }

    private float value(String key) {
        // The first field with the key wins. A key with no field on this screen falls back to its
        // saved value, so the other groups' preview views show their stored sizes.
        for (Field f : fields) if (f.key.equals(key)) return f.read();
        return get(key);
    }

    private void preview() {
        ViewUtils.setTextSize(contactUserName, value(CONTACT_USER));
        ViewUtils.setTextSize(contactOrgName, value(CONTACT_ORG));
        ViewUtils.setTextSize(contactGroupName, value(CONTACT_GROUP));
        ViewUtils.setTextSize(messagesText, value(MESSAGES_TEXT));
        // Spacing values are in sp and are converted to px with the activity before being applied;
        // text sizes are passed as read.
        ViewUtils.setLineSpacing(messagesText, ViewUtils.spToPx(value(MESSAGES_SPACING), activity), true);
        ViewUtils.setTextSize(messagesDate, value(MESSAGES_DATE));
        ViewUtils.setTextSize(marksText, value(MARKS_TEXT));
        ViewUtils.setLineSpacing(marksText, ViewUtils.spToPx(value(MARKS_SPACING), activity), true);
    }

    /** Stores the sizes in their bounds and closes the screen. */
    void save() {
        for (Field f : fields) {
            // Clamped again because typed text can be out of range: a typed 3 for a text size is
            // stored as 8, and a typed 25 for a spacing as 20.
            float min = f.max == MAX_SPACING ? 0f : MIN_SIZE;
            put(f.key, Math.max(min, Math.min(f.max, f.read())));
        }
        // Called without a null check, so the constructor must get a non-null listener.
        listener.onClose();
    }

    /** Back closes the screen without saving. */
    public boolean handleBack() {
        return false;
    }

    public String getTitle() {
        // Type 1 titles the message font screen (Message font) and 2 the marks font screen (Marks
        // font); 0 and any other value get the contacts title (Contact font).
        switch (type) {
            case 1: return "Шрифт сообщений";
            case 2: return "Шрифт пометок";
            default: return "Шрифт контактов";
        }
    }
}
