package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import app.animation.ContactNames;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.contacts.AvatarLoader;
import app.contacts.BlacklistUserItem;
import app.element.tabs.AppSettings;
import contacts.ContactItem;
import contacts.ContactsCache;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

/**
 * The contact list: the contact groups as headers, their users as rows. Tags for the listeners:
 * the group menu button carries the group's ContactItem, the user menu button "userId;groupId",
 * and the user row views the user id. Offline users can be hidden, and blocked users are shown
 * only when showBlocked is set.
 */
public class ContactRowLayout extends BaseExpandableListAdapter {

    private final BaseActivity activity;
    private final ArrayList<ContactItem> groups;
    private final View.OnClickListener userMenuListener;
    private final View.OnClickListener groupMenuListener;
    private final View.OnLongClickListener userLongClickListener;
    private final View.OnClickListener userClickListener;
    private final View.OnClickListener userInfoClickListener;
    private final boolean showBlocked;
    private final HashMap<String, Drawable> iconCache;
    private final View.OnClickListener statusClickListener;
    private boolean hideOffline = false;
    // the shown users of each group, in group order; rebuilt on every data change
    private final ArrayList<ArrayList<BlacklistUserItem>> children = new ArrayList<>();

    public ContactRowLayout(BaseActivity activity, ArrayList<ContactItem> groups, View.OnClickListener userMenuListener,
                            View.OnClickListener groupMenuListener, View.OnLongClickListener userLongClickListener,
                            View.OnClickListener userClickListener, View.OnClickListener userInfoClickListener,
                            boolean showBlocked, HashMap<String, Drawable> iconCache, View.OnClickListener statusClickListener,
                            Fragment owner) {
        this.activity = activity;
        this.groups = groups;
        this.userMenuListener = userMenuListener;
        this.groupMenuListener = groupMenuListener;
        this.userLongClickListener = userLongClickListener;
        this.userClickListener = userClickListener;
        this.userInfoClickListener = userInfoClickListener;
        this.showBlocked = showBlocked;
        this.iconCache = iconCache;
        this.statusClickListener = statusClickListener;
        rebuild();
    }

    public void setHideOffline(boolean hideOffline) {
        this.hideOffline = hideOffline;
        notifyDataSetChanged();
    }

    /** A user's status changed (one item or a collection of them): the shown rows are rebuilt. */
    public void updateStatus(Object changed) {
        if (changed instanceof ContactItem || changed instanceof Collection) rebuild();
    }

    @Override
    public void notifyDataSetChanged() {
        rebuild();
        super.notifyDataSetChanged();
    }

    private void rebuild() {
        children.clear();
        for (ContactItem group : groups) {
            ArrayList<BlacklistUserItem> shown = new ArrayList<>();
            for (BlacklistUserItem user : ContactsCache.getUsers(group)) {
                if (hideOffline && !user.isOnline()) continue;
                if (!showBlocked && user.isBlocked()) continue;
                shown.add(user);
            }
            children.add(shown);
        }
    }

    /** Name above company, the company line only when there is one. */
    public static void apply(LinearLayout infoLayout, TextView nameView, TextView companyView) {
        if (nameView == null || companyView == null) return;
        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) nameView.getLayoutParams();
        nameParams.setMargins(0, 0, 0, 0);
        nameView.setLayoutParams(nameParams);
        LinearLayout.LayoutParams companyParams = (LinearLayout.LayoutParams) companyView.getLayoutParams();
        companyParams.setMargins(0, ViewUtils.dpToPx(2f, companyView.getContext()), 0, 0);
        companyView.setLayoutParams(companyParams);
        companyView.setVisibility(companyView.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** What a user row of contactlist_user_layout shows in every list: photo, online mark, name and company. */
    public static void bindUser(View row, BlacklistUserItem user, Drawable avatar) {
        ((ImageView) row.findViewById(R.id.ContactsUserPhoto)).setImageDrawable(avatar);
        ((ImageView) row.findViewById(R.id.ContactsUserStatus)).setImageDrawable(
                ResourceUtils.getDrawable(user.isOnline() ? "@drawable;vmg_atton_green" : "@drawable;vmg_atton_gray"));
        ((TextView) row.findViewById(R.id.ContactsUserName)).setText(ContactNames.getDisplayName(user));
        ((TextView) row.findViewById(R.id.ContactsUserCompany)).setText(user.getString("company", ""));
    }

    @Override
    public int getGroupCount() {
        return children.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
        ContactItem group = groups.get(groupPosition);
        TextView name = (TextView) view.findViewById(R.id.contactListGroupName);
        ViewUtils.applyFont(name, activity);
        ViewUtils.setTextSize(name, AppSettings.getTitleSize());
        name.setText(group.getName());
        ((TextView) view.findViewById(R.id.contactListGroupCount)).setText(String.valueOf(children.get(groupPosition).size()));
        View menu = view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
        menu.setTag(group);
        menu.setOnClickListener(groupMenuListener);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
        BlacklistUserItem user = children.get(groupPosition).get(childPosition);
        ContactItem group = groups.get(groupPosition);
        Integer userId = user.getId();

        Drawable avatar = iconCache != null ? iconCache.get(user.getPhotoKey()) : null;
        if (avatar == null) {
            avatar = AvatarLoader.getAvatar(user, true);
            if (iconCache != null) iconCache.put(user.getPhotoKey(), avatar);
        }
        bindUser(view, user, avatar);
        View photo = view.findViewById(R.id.ContactsUserPhoto);
        photo.setTag(userId);
        photo.setOnClickListener(userInfoClickListener);

        View status = view.findViewById(R.id.ContactsUserStatus);
        status.setTag(userId);
        status.setOnClickListener(statusClickListener);

        String color = ContactItem.getStatusColor(user);
        TextView name = (TextView) view.findViewById(R.id.ContactsUserName);
        ViewUtils.applyFont(name, activity);
        ViewUtils.setTextSize(name, AppSettings.getNameFontSize());
        name.setTextColor(Color.parseColor(color));
        TextView company = (TextView) view.findViewById(R.id.ContactsUserCompany);
        ViewUtils.applyFont(company, activity);
        ViewUtils.setTextSize(company, AppSettings.getCompanyFontSize());
        company.setTextColor(Color.parseColor(color));
        LinearLayout infoLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
        apply(infoLayout, name, company);

        for (int id : new int[]{R.id.contactListUserInfoLayout, R.id.ContactsUserOrgLayout, R.id.ContactsUserName}) {
            View v = view.findViewById(id);
            v.setTag(userId);
            v.setOnClickListener(userClickListener);
            v.setOnLongClickListener(userLongClickListener);
        }

        Integer unread = BlacklistUserItem.unreadCounts.get(user);
        RelativeLayout unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
        unreadLayout.setVisibility(unread != null && unread > 0 ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText)).setText(unread == null ? "" : String.valueOf(unread));
        view.findViewById(R.id.ContactsUserAlarmAnimationImg).setVisibility(View.GONE);
        view.findViewById(R.id.ContactsUserTypingAnimationImg).setVisibility(user.isTyping() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.ContactsUserInContactsStatusLayout).setVisibility(View.GONE);

        String menuTag = user.getId() + ";" + group.getId();
        for (int id : new int[]{R.id.ContactsUserMenuImgBtnLayout, R.id.ContactsUserMenuImgBtn}) {
            View v = view.findViewById(id);
            v.setTag(menuTag);
            v.setOnClickListener(userMenuListener);
        }
        view.findViewById(R.id.contactListUserInfoDivider).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
        return view;
    }
}
