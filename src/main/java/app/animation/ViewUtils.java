/*
 * Sets text sizes, fonts and colours on views from the values AppSettings gives, and converts dp
 * and sp to pixels. Most styling methods call applyTextStyle first to set the app's font and then
 * set a size, so the size step never undoes the font. Many overloads take a Context they never
 * read. Null views are ignored by most methods; onTextChanged is the exception.
 */
package app.animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.element.tabs.AppSettings;

/**
 * Sizes, fonts and colours of the app's views, taken from the user's settings (AppSettings).
 * Sizes without a unit are in sp; dpToPx etc. convert with the screen's density.
 */
public class ViewUtils {

    /** The screen's density (px per dp). */
    public static float density = Resources.getSystem().getDisplayMetrics().density;
    /** The size (sp) of small captions. */
    public static float baseScale = 14f;

    /**
     * Fixed colours for the main text, secondary text (dates, captions) and count badges; they do
     * not follow any theme.
     */
    private static final int TEXT_COLOR = Color.parseColor("#212121");
    private static final int SECONDARY_COLOR = Color.parseColor("#757575");
    private static final int COUNTER_COLOR = Color.WHITE;

    // ---- units ----

    public static int dpToPx(float dp, Context ctx) {
        // Without a context the system density is used; for example 8 dp at density 2.75 becomes
        // 22 px after rounding.
        float d = ctx == null ? density : ctx.getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    public static float spToPx(float sp, Context ctx) {
        // Converting through the display metrics includes the user's system font scale, so the
        // result can differ from dpToPx for the same number.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, (ctx == null ? Resources.getSystem() : ctx.getResources()).getDisplayMetrics());
    }

    /**
     * Both values come from the system resources, not from any activity's configuration.
     */
    public static int getDensityDpi() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    public static int getSmallestWidthDp() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp;
    }

    /** A text size (sp) in px. */
    public static int getScaledTextSize(int sp) {
        // Rounded to whole pixels; for example 14 sp at a scaled density of 2 gives 28 px.
        return Math.round(spToPx(sp, null));
    }

    /** A whole-number text scale factor; at least 1. */
    public static int scaledPixels(int factor) {
        // Zero or negative factors are raised to 1, so a scale never shrinks text to nothing.
        return Math.max(1, factor);
    }

    public static float scaledFont(float scale, Context ctx) {
        return AppSettings.getTextSize() * scale;
    }

    /** The text scale of a web view's zoom percentage. */
    public static float textScaleForZoom(int zoom) {
        // 150 gives 1.5; 0 gives 0, which would make text invisible if applied.
        return zoom / 100f;
    }

    public static Drawable getDrawable(Context ctx, int resId) {
        return ContextCompat.getDrawable(ctx, resId);
    }

    // ---- sizes ----

    public static void setTextSize(TextView tv, float sp) {
        // Sizes in sp follow the user's system font scale as well as the app's own size setting.
        if (tv != null) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public static void setTextSize(TextView tv, Context ctx, float sp) {
        setTextSize(tv, sp);
    }

    public static void setTextSizeDp(TextView tv, float dp) {
        if (tv != null) tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    public static void setTextSizePx(TextView tv, float px) {
        if (tv != null) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public static void applyTextScale(TextView tv, Context ctx, float scale) {
        applyTextScale(tv, scale);
    }

    /** The base text size times a scale factor. */
    public static void applyTextScale(TextView tv, float scale) {
        setTextSize(tv, AppSettings.getTextSize() * scale);
    }

    public static void applyTextSize(TextView tv, Context ctx) {
        setTextSize(tv, AppSettings.getTextSize());
    }

    /** Extra line spacing: in px when scaled, else in dp. */
    public static void setLineSpacing(TextView tv, float extra, boolean scaled) {
        // With scaled the value is already px; otherwise it is multiplied by the system density,
        // so 4 dp at density 2 adds 8 px. The multiplier of 1 keeps the normal line height.
        if (tv != null) tv.setLineSpacing(scaled ? extra : extra * density, 1f);
    }

    public static void setSize(ImageView iv, int width, int height) {
        if (iv == null) return;
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // A view not yet added to a parent has no layout params, so plain ViewGroup params are
        // created.
        if (lp == null) {
            iv.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            lp.width = width;
            lp.height = height;
            // Setting the params again after changing their fields is what makes the view lay
            // itself out anew.
            iv.setLayoutParams(lp);
        }
    }

    /** Lines the text takes at this width. */
    public static int countLines(SpannableStringBuilder text, TextPaint paint, int width) {
        // A zero or negative width, as for a view not yet measured, counts as one line instead of
        // being laid out.
        if (width <= 0) return 1;
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        return layout.getLineCount();
    }

    public static int measureWidth(SpannableStringBuilder text, TextPaint paint) {
        // Rounded up so that, for example, 120.3 px of text gets 121 px and does not wrap.
        return (int) Math.ceil(Layout.getDesiredWidth(text, paint));
    }

    // ---- fonts and styles ----

    private static Typeface getTypeface() {
        return AppSettings.getFontFamily();
    }

    /** The app's font (the colours stay those of the layout). */
    public static void applyTextStyle(View v) {
        // Walks the whole view tree; buttons, check boxes and edit fields are TextViews too, so
        // they get the font as well.
        if (v instanceof TextView) ((TextView) v).setTypeface(getTypeface());
        else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) applyTextStyle(g.getChildAt(i));
        }
    }

    /** The given Typeface, or (for a screen or null) the app's font. */
    public static void applyFont(TextView tv, Object font) {
        if (tv != null) tv.setTypeface(font instanceof Typeface ? (Typeface) font : getTypeface());
    }

    public static void applyFontLight(TextView tv, Context ctx) {
        // Creating with NORMAL drops any bold or italic style, leaving the plain app font.
        if (tv != null) tv.setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL));
    }

    public static void applyTypeface(View v, Context ctx) {
        applyTextStyle(v);
    }

    public static void applyCaptionFont(TextView tv, Context ctx) {
        applyTextStyle(tv);
        setTextSize(tv, AppSettings.getCaptionTextSize());
    }

    public static void applyFileFont(TextView tv, Context ctx) {
        applyTextStyle(tv);
        // The date size is applied in px, unlike the other sizes here, which are in sp.
        setTextSizePx(tv, AppSettings.dateTextSize());
    }

    public static void applyTextStyle(TextView tv, Context ctx) {
        applyTextStyle(tv);
        setTextSize(tv, AppSettings.getTextSize());
    }

    public static void applyTextStyle(TextView tv, float sp) {
        applyTextStyle(tv);
        setTextSize(tv, sp);
    }

    public static void applyTextStyle(TextView tv, Context ctx, float sp) {
        applyTextStyle(tv, sp);
    }

    public static void applyDefaults(TextView tv) {
        applyTextStyle(tv, AppSettings.getTextSize());
    }

    public static void clearStyle(TextView tv, Context ctx) {
        // Resets to the system default font, not to the app's font.
        if (tv != null) tv.setTypeface(Typeface.DEFAULT);
    }

    public static void tintText(TextView tv, Context ctx) {
        if (tv != null) tv.setTextColor(SECONDARY_COLOR);
    }

    public static void styleHeader(TextView tv, Context ctx, boolean bold) {
        applyTextStyle(tv);
        setTextSize(tv, AppSettings.getHeaderTextSize());
        // Reads the typeface only after applyTextStyle has set the app font, so bold is added to
        // that font rather than to the old one.
        if (tv != null) tv.setTypeface(tv.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public static void applyBadgeStyle(TextView tv, Context ctx) {
        applyTextStyle(tv);
        // Badge text is white whatever colour the layout gives it.
        if (tv != null) tv.setTextColor(COUNTER_COLOR);
        setTextSize(tv, AppSettings.getCountTextSize());
    }

    public static void applyDateStyle(TextView tv, Context ctx) {
        applyTextStyle(tv);
        if (tv != null) tv.setTextColor(SECONDARY_COLOR);
        setTextSizePx(tv, AppSettings.dateTextSize());
    }

    /** The caption size times a scale factor, in the secondary colour. */
    public static void applyTypeCaptionStyle(TextView tv, Context ctx, float factor) {
        applyTextStyle(tv);
        if (tv != null) tv.setTextColor(SECONDARY_COLOR);
        // For example a caption size of 12 with factor 0.8 gives 9.6 sp.
        setTextSize(tv, AppSettings.getCaptionTextSize() * factor);
    }

    public static void applyCheckBoxTheme(CheckBox cb, Context ctx) {
        applyDefaults(cb);
        // The colour is set after applyDefaults, which sets only font and size.
        if (cb != null) cb.setTextColor(TEXT_COLOR);
    }

    public static void applyTextColor(TextView tv, Context ctx) {
        if (tv != null) tv.setTextColor(TEXT_COLOR);
    }

    public static void setTextColor(TextView tv, int color) {
        if (tv != null) tv.setTextColor(color);
    }

    /** Caption views: the app's font, in the caption size. */
    public static void setCaption(View v) {
        if (v instanceof TextView) applyCaptionFont((TextView) v, v.getContext());
    }

    /** A form label: the app's font, in the base size. */
    public static void registerLabel(TextView tv) {
        applyTextStyle(tv);
        setTextSize(tv, AppSettings.getTextSize());
    }

    public static void refreshText(TextView tv) {
        // Setting the same text again makes the view lay it out and draw it anew with its current
        // style.
        if (tv != null) tv.setText(tv.getText());
    }

    public static void disableRemotePadding(TextView tv) {
        // Removes the extra space the font adds above and below the text.
        if (tv != null) tv.setIncludeFontPadding(false);
    }

    public static void applyEditPadding(EditText et) {
        if (et != null) {
            // 8 dp on every side, converted with the field's own context.
            int p = dpToPx(8, et.getContext());
            et.setPadding(p, p, p, p);
        }
    }

    public static void animateText(TextView tv) {
        // Only fades towards full opacity; if the view is already at alpha 1 nothing visible
        // happens, so the caller lowers the alpha first.
        if (tv != null) tv.animate().alpha(1f).setDuration(200).start();
    }

    public static void setupLiveStatusText(TextView tv) {
        if (tv != null) {
            // A marquee only scrolls a single-line text, and only while the view is selected.
            tv.setSingleLine(true);
            tv.setSelected(true);
        }
    }

    /** Runs afterChange each time the field's text has been changed. */
    public static void onTextChanged(TextView field, final Runnable afterChange) {
        // The field must not be null; each call adds another listener, so calling twice runs
        // afterChange twice per edit.
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including text set by code, not only typing.
                afterChange.run();
            }
        });
    }

    public static void checkNotNull(View v) {
        // Only logs a warning; the caller goes on with the null view.
        if (v == null) Log.warn("ViewUtils", "view is null");
    }

    // ---- menus ----

    /** Shows the menu items' icons in white (the app bar is dark). */
    public static void applyMenuIcons(Menu menu, Context ctx) {
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            // mutate keeps the tint from changing the same drawable where other screens use it.
            if (icon != null) icon.mutate().setTint(Color.WHITE);
        }
    }
}
