package app.animation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000005793.ApplicationCustom;

/**
 * Drawables by resource id or by spec, and screen sizes.
 * A spec is "@drawable;name;name...": each name is a drawable resource drawn over the ones before
 * it; what follows a name after "_scale=" or "*" (its scale and place) is not used here.
 */
public class ResourceUtils {

    /** A width and a height in px. */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static final HashMap<String, Drawable.ConstantState> cache = new HashMap<>();

    private static Context app() {
        return ApplicationCustom.getAppContext();
    }

    private static DisplayMetrics metrics() {
        Context c = app();
        return (c == null ? Resources.getSystem() : c.getResources()).getDisplayMetrics();
    }

    // ---- sizes ----

    public static Size getScreenSize() {
        DisplayMetrics m = metrics();
        return new Size(m.widthPixels, m.heightPixels);
    }

    private static Size dpSize(int dp) {
        int px = Math.round(dp * metrics().density);
        return new Size(px, px);
    }

    public static Size getAvatarSize() {
        return dpSize(48);
    }

    public static Size getIconSize() {
        return dpSize(40);
    }

    public static Size getTabIconSize() {
        return dpSize(24);
    }

    public static Size getLoaderSize() {
        return dpSize(32);
    }

    /** A part of the screen's width (or height). */
    public static float getScaled(float part, boolean width) {
        Size s = getScreenSize();
        return part * (width ? s.width : s.height);
    }

    public static float getDisplayWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getDisplayHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static float pxToSp(float px, Context ctx) {
        return px / ctx.getResources().getDisplayMetrics().scaledDensity;
    }

    public static void resize(ImageView iv, int width, int height) {
        ViewUtils.setSize(iv, width, height);
    }

    /** The icon keeps its own size, bounded by width x height. */
    public static void setIconSize(ImageView iv, int width, int height) {
        iv.setAdjustViewBounds(true);
        iv.setMaxWidth(width);
        iv.setMaxHeight(height);
    }

    // ---- drawables ----

    public static int getColor(Context ctx, int resId) {
        return ContextCompat.getColor(ctx, resId);
    }

    public static Drawable getDrawable(Context ctx, int resId) {
        return ContextCompat.getDrawable(ctx, resId);
    }

    public static Drawable getSystemDrawable(int resId) {
        return ContextCompat.getDrawable(app(), resId);
    }

    /** The names of the layers of a spec. */
    static ArrayList<String> layerNames(String spec) {
        ArrayList<String> names = new ArrayList<>();
        if (spec == null) return names;
        String[] parts = spec.split(";");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.startsWith("@") || p.startsWith("$")) continue;
            int cut = p.indexOf('*');
            if (cut >= 0) p = p.substring(0, cut);
            cut = p.indexOf("_scale");
            if (cut >= 0) p = p.substring(0, cut);
            if (p.length() > 0) names.add(p);
        }
        return names;
    }

    /** The drawable of a spec: its layers one over another; null when none of them is found. */
    public static Drawable findDrawable(String spec) {
        Drawable.ConstantState cached = cache.get(spec);
        if (cached != null) return cached.newDrawable();
        Context c = app();
        ArrayList<Drawable> layers = new ArrayList<>();
        for (String name : layerNames(spec)) {
            int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
            if (id != 0) layers.add(ContextCompat.getDrawable(c, id));
        }
        if (layers.isEmpty()) return null;
        Drawable d = layers.size() == 1 ? layers.get(0) : new LayerDrawable(layers.toArray(new Drawable[0]));
        if (d.getConstantState() != null) cache.put(spec, d.getConstantState());
        return d;
    }

    /** The drawable of a spec; an empty (clear) one when none of its layers is found. */
    public static Drawable getDrawable(String spec) {
        Drawable d = findDrawable(spec);
        return d != null ? d : new ColorDrawable(Color.TRANSPARENT);
    }

    /** The drawable drawn into a bitmap of its own size (or the icon size when it has none). */
    public static Bitmap toBitmap(Drawable d, String name, boolean scaled) {
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) return ((BitmapDrawable) d).getBitmap();
        Size s = getIconSize();
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : s.width;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : s.height;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return b;
    }

    // ---- text views of the font test ----

    public static void styleControl(View v) {
        ViewUtils.applyTextStyle(v);
    }

    public static void resetTypeface(EditText et, Activity activity) {
        if (et != null) et.setTypeface(Typeface.DEFAULT);
    }

    public static void setLineSpacing(EditText et, float extra) {
        if (et != null) et.setLineSpacing(extra, 1f);
    }

    public static void setTextSizeSp(EditText et, float sp) {
        if (et != null) et.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }
}
