/*
 * Adapts a list of MarkGroup entries to an ExpandableListView: a header row per group with its
 * contact's avatar and name, and one single-line row per MarkItem in it. Rows are built anew on
 * every call and convertView is ignored. After each notifyDataSetChanged every group is expanded
 * again through the list view given to the constructor. Taps go to the caller's three listeners,
 * which find the mark or contact through the view tags set here.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.ViewUtils;
import app.element.tabs.AppSettings;
import contacts.ContactItem;

/**
 * The grouped marks list: a header per element (avatar and name) and a line per mark. Every
 * group stays expanded.
 */
public class GroupedMarksAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<MarkGroup> groups;
    private final View.OnClickListener lineClick;
    private final View.OnClickListener headerClick;
    private final View.OnClickListener avatarClick;
    private final ExpandableListView listView;

    public GroupedMarksAdapter(Context context, List<MarkGroup> groups, View.OnClickListener lineClick,
                               View.OnClickListener headerClick, View.OnClickListener avatarClick,
                               ExpandableListView listView, Activity activity) {
        this.context = context;
        this.groups = groups;
        this.lineClick = lineClick;
        this.headerClick = headerClick;
        this.avatarClick = avatarClick;
        this.listView = listView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (int i = 0; i < groups.size(); i++) {
            // Groups are expanded by index, so this must run after the base call has the list take
            // up the new groups.
            listView.expandGroup(i);
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).marks.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).marks.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // These ids come from the group and the mark, but hasStableIds is false, so the list
        // doesn't rely on them across changes.
        return groups.get(groupPosition).groupId;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groups.get(groupPosition).marks.get(childPosition).incrementId;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private int dp(int value) {
        // The result is truncated to whole pixels, e.g. 8 dp at density 2.75 gives 22 px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        MarkGroup group = groups.get(groupPosition);
        ContactItem contact = group.getContact();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.parseColor("#E8EAF0"));
        row.setPadding(dp(8), dp(6), dp(8), dp(6));
        ImageView avatar = new ImageView(context);
        avatar.setImageDrawable(ContactItem.getIcon(contact));
        // The avatar carries the group's first mark, so each group needs at least one mark, or
        // get(0) throws.
        avatar.setTag(group.marks.get(0));
        avatar.setOnClickListener(avatarClick);
        row.addView(avatar, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView name = new TextView(context);
        name.setText(contact == null ? "" : contact.getDisplayName());
        name.setTextColor(Color.BLACK);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setPadding(dp(8), 0, 0, 0);
        // The header name carries the group's contact, which may be null.
        name.setTag(contact);
        name.setOnClickListener(headerClick);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        MarkItem mark = groups.get(groupPosition).marks.get(childPosition);
        TextView line = new TextView(context);
        line.setText(mark.getFittedText(0, 0, null));
        line.setTextColor(Color.BLACK);
        ViewUtils.setTextSize(line, AppSettings.getMessageTextSize());
        // The spacing from the settings is in sp and is converted to px here.
        ViewUtils.setLineSpacing(line, ViewUtils.spToPx(AppSettings.marksLineSpacing(), context), true);
        line.setBackgroundColor(mark.getColor());
        line.setSingleLine(true);
        // The 48 dp left padding equals the header's 8 dp padding, 32 dp avatar and 8 dp name
        // padding, so a mark's text lines up under the group name.
        line.setPadding(dp(48), dp(8), dp(8), dp(8));
        line.setTag(mark);
        line.setOnClickListener(lineClick);
        return line;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // True so that taps on mark rows reach the list.
        return true;
    }
}
