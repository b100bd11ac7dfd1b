package app.adapters;

/** One row of a filter spinner (see PickerItem). */
public class FilterItem extends PickerItem {

    public FilterItem(String title, String icon, boolean active, String label, boolean animated) {
        super(title, icon, active, label, animated);
    }
}
