package ru.talvovan.app_288000005793.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * What DialogActivity.showDialog shows: a title, a message and buttons given by their result
 * codes, in the given order (2 yes, -3 no, -1 cancel, 0 OK; -1 is also what the close X and Back
 * report). A preference group and key make it offer "don't show again", stored there.
 */
public class ConfirmDialog {

    /** Gets the code of the button pressed (-1 when closed). */
    public interface ConfirmListener {
        void onResult(ConfirmDialog dialog, int result);
    }

    public String title;
    public String message;

    private final HashMap<Integer, String> buttons = new LinkedHashMap<Integer, String>();
    private boolean cancelable = false;
    private String prefSection = null;
    private String prefKey = null;

    public ConfirmDialog(String title, String message, int... buttonCodes) {
        this.title = title;
        this.message = message;
        for (int code : buttonCodes) {
            buttons.put(code, defaultText(code));
        }
    }

    private static String defaultText(int code) {
        switch (code) {
            case 2: return "Да";
            case -3: return "Нет";
            case -1: return "Отмена";
            default: return "OK";
        }
    }

    public static int getButtonColor(Integer code) {
        if (code == null) return Color.GRAY;
        switch (code) {
            case 2: return Color.parseColor("#2E7D32");
            case -3: return Color.parseColor("#C62828");
            case -1: return Color.parseColor("#616161");
            default: return Color.parseColor("#1565C0");
        }
    }

    public HashMap<Integer, String> getButtons() {
        return buttons;
    }

    public void setButtonText(int code, String text) {
        buttons.put(code, text);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setPreferenceGroup(String section) {
        this.prefSection = section;
    }

    public void setPreferenceKey(String key) {
        this.prefKey = key;
    }

    public String getPrefSection() {
        return prefSection;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public boolean hasDoNotShowAgain() {
        return prefSection != null && prefKey != null;
    }
}
