package app.adapters;

/** One row of a picker spinner: its text, its icon (a drawable string) and state. */
public class PickerItem {

    public String title;
    public String icon;
    public boolean active;
    /** The icon the row shows (a drawable string such as "@drawable;a;b"). */
    public String label;
    public boolean animated;

    public PickerItem(String title, String icon, boolean active, String label, boolean animated) {
        this.title = title;
        this.icon = icon;
        this.active = active;
        this.label = label;
        this.animated = animated;
    }
}
