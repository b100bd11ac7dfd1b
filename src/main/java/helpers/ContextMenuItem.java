package helpers;

import java.util.ArrayList;

/**
 * An entry of a screen's options submenu: the option's code, whether it is a group, the lines
 * before / after it, its tick icon (null: none), its own entries, and whether it is enabled.
 */
public class ContextMenuItem {
    public int code;
    public boolean group;
    public boolean separatorBefore;
    public boolean separatorAfter;
    public String icon;
    public ArrayList<ContextMenuItem> items;
    public boolean bringToFront;
    public boolean enabled;

    public ContextMenuItem(int code, boolean group, boolean separatorBefore, boolean separatorAfter, String icon,
                           ArrayList<ContextMenuItem> items, boolean bringToFront, boolean enabled) {
        this.code = code;
        this.group = group;
        this.separatorBefore = separatorBefore;
        this.separatorAfter = separatorAfter;
        this.icon = icon;
        this.items = items;
        this.bringToFront = bringToFront;
        this.enabled = enabled;
    }
}
