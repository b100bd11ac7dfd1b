package app.adapters;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/** The rows of a filter spinner (see PickerAdapter). */
public class FilterAdapter extends PickerAdapter {

    public FilterAdapter(Context context, List<FilterItem> items, Activity activity) {
        super(context, items, activity);
    }
}
