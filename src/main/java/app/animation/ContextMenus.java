package app.animation;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000005793.R;

/**
 * The app's pop-up menus: a list of items (icon spec, title, click), shown next to the view that
 * was tapped. A tap on an item closes the menu and runs the item's listener, except for an item
 * that opens a submenu, which stays open under it.
 */
public class ContextMenus {

    /** A menu item; the separators draw a line before / after it. */
    public static class ContextMenuItem {
        public String icon;
        public String title;
        public View.OnClickListener listener;
        public boolean separatorBefore;
        public boolean separatorAfter;
        public boolean hasSubmenu;
        public boolean checked;
        public boolean disabled;
        public boolean bold;

        public ContextMenuItem(String icon, String title, View.OnClickListener listener) {
            this.icon = icon;
            this.title = title;
            this.listener = listener;
        }

        public ContextMenuItem(String icon, String title, boolean separatorBefore, boolean separatorAfter, boolean hasSubmenu,
                               boolean checked, boolean disabled, boolean bold, View.OnClickListener listener) {
            this(icon, title, listener);
            this.separatorBefore = separatorBefore;
            this.separatorAfter = separatorAfter;
            this.hasSubmenu = hasSubmenu;
            this.checked = checked;
            this.disabled = disabled;
            this.bold = bold;
        }
    }

    private static PopupWindow shown;

    /**
     * Shows the items in a pop-up under (or, without room, above) the anchor, at most menuWidth
     * wide and menuHeight high (0: as wide / high as the screen allows). A submenu keeps the menu
     * it was opened from.
     */
    public static void show(ArrayList<? extends ContextMenuItem> items, Activity activity, View anchor, int screenWidth, int screenHeight,
                            int menuWidth, int menuHeight, boolean submenu) {
        if (items == null || items.isEmpty() || activity == null || activity.isFinishing()) return;
        if (!submenu && shown != null) {
            shown.dismiss();
            shown = null;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.parseColor("#263238"));
        final PopupWindow popup = new PopupWindow(activity);
        for (final ContextMenuItem item : items) {
            if (item.separatorBefore) list.addView(separator(activity));
            View row = inflater.inflate(R.layout.context_menu_item_layout, list, false);
            ImageView icon = row.findViewById(R.id.contextMenuItemLayoutIcon);
            icon.setImageDrawable(ResourceUtils.getDrawable(item.icon));
            TextView title = row.findViewById(R.id.contextMenuItemLayoutTitle);
            title.setText(item.title);
            ViewUtils.applyTextStyle(title);
            if (item.bold) title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
            row.setEnabled(!item.disabled);
            row.setAlpha(item.disabled ? 0.5f : 1f);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.hasSubmenu) popup.dismiss();
                    if (item.listener != null) item.listener.onClick(v);
                }
            });
            list.addView(row);
            if (item.separatorAfter) list.addView(separator(activity));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        popup.setContentView(scroll);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        int width = menuWidth > 0 ? menuWidth : (int) (screenWidth * 0.8f);
        popup.setWidth(width);
        popup.setHeight(menuHeight > 0 ? menuHeight : LinearLayout.LayoutParams.WRAP_CONTENT);
        if (anchor != null && anchor.getWindowToken() != null) {
            popup.showAsDropDown(anchor);
        } else {
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
        if (!submenu) shown = popup;
    }

    private static View separator(Activity activity) {
        View line = new View(activity);
        line.setBackgroundColor(Color.parseColor("#546E7A"));
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return line;
    }
}
