package app.adapters;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import contacts.ContactItem;

/**
 * A count badge that blinks (TagAnimator): its container and count text, the screen and element
 * it belongs to, and a tag naming it in the log.
 */
public class BadgeTarget {
    public Activity activity;
    public String tag;
    public RelativeLayout container;
    public TextView countText;
    public ContactItem element;
}
