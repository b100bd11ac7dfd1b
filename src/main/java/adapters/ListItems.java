package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import contacts.ContactItem;

/** Rows of small pick lists (e.g. the sources of the public files tab): a caption with an icon. */
public class ListItems {

    /** One row: its caption, its type (what it stands for), the element it opens and its icon. */
    public static class Item {
        public String name;
        public int type;
        public boolean checked;
        public String icon;
        public ContactItem element;

        public Item(String name, int type, boolean checked, String icon) {
            this.name = name;
            this.type = type;
            this.checked = checked;
            this.icon = icon;
        }
    }

    /** The row's view, tagged with the item, calling listener when tapped. */
    public static View createView(Context context, Item item, View.OnClickListener listener) {
        TextView view = new TextView(context);
        view.setText(item.name);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int pad = ViewUtils.dpToPx(8, context);
        view.setPadding(pad, pad, pad, pad);
        view.setCompoundDrawablePadding(pad);
        Drawable icon = item.icon == null ? null : ResourceUtils.getDrawable(item.icon);
        if (icon != null) {
            int size = ViewUtils.dpToPx(24, context);
            icon.setBounds(0, 0, size, size);
            view.setCompoundDrawables(icon, null, null, null);
        }
        view.setTag(item);
        view.setOnClickListener(listener);
        return view;
    }
}
