package app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashSet;

/**
 * The base of the app's list adapters: an ArrayAdapter on one row layout; the subclasses keep
 * their own items (getCount, getItem, getView).
 */
public class BaseItemAdapter extends ArrayAdapter<Object> {

    /** Names of the pictures being loaded for the rows. */
    protected final HashSet<String> loadingImages = new HashSet<>();

    public BaseItemAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }
}
