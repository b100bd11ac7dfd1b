/*
 * Fetches the catalogue through ContactOperations.requestCatalog with the trimmed search text and
 * rebuilds two parallel lists that the inner adapter reads by the same index: group names, and
 * each group's users. load() runs on start() when nothing has been shown yet or an earlier reply
 * was dropped, and on a search, a clear or an editor action. A reply that arrives after stop() is
 * ignored and leaves loadPending set, so the next start() asks again. Each row reads its
 * in-contacts mark at draw time, so message 63 and resume only redraw. The first reply shown also
 * decides which groups open and where the list scrolls.
 */
package controllers;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.adapters.ContactRowLayout;
import app.animation.AddToContactsDialog;
import app.animation.ResourceUtils;
import app.animation.TagAnimator;
import app.contacts.AvatarLoader;
import app.contacts.BlacklistUserItem;
import contacts.ContactItem;
import contacts.ContactOperations;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.UsersCatalogActivity;

/**
 * The users catalogue: the organisation's groups with their users, from the server, narrowed by
 * the search text. Each user row shows whether the user is in the contact list; a tap on that mark
 * adds one who is not, to a contact group asked for (the default group offered first), and a tap
 * on the row opens the user. On start the first groupsOnStart groups (all when -1) are expanded and
 * the list scrolls to the initial element.
 */
public class CatalogController {

    /** What the screen may want to hear; nothing yet. */
    public interface Callbacks {
    }

    /**
     * Used to inflate rows, show the dialog, hide the keyboard, and as the source of the handler
     * that gets the add outcome.
     */
    private final UsersCatalogActivity activity;
    /**
     * Offered first in the add-to-contacts dialog.
     */
    private final ContactItem defaultGroup;
    /**
     * Looked up with indexOf in each group's users on the first reply only, so the items' equality
     * decides the match.
     */
    private final ContactItem scrollTo;
    /**
     * On the first reply, groups below this index are expanded and a negative value expands all;
     * later replies expand every group.
     */
    private final int groupsOnStart;
    /**
     * users.get(i) holds the users of groups.get(i); show() clears and refills both together.
     */
    private final ArrayList<String> groups = new ArrayList<>();
    private final ArrayList<ArrayList<BlacklistUserItem>> users = new ArrayList<>();
    private final CatalogAdapter adapter = new CatalogAdapter();
    /**
     * True between start() and stop(); replies that arrive outside that span are dropped.
     */
    private boolean started = false;
    /**
     * Stays true until the first reply has been shown, and selects the first-load expansion and
     * scrolling.
     */
    private boolean firstLoad = true;
    /**
     * Set when a request goes out and cleared only when its reply is used.
     */
    private boolean loadPending = false;

    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private ExpandableListView listView;
    private EditText searchText;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    /**
     * callbacks is not kept.
     */
    public CatalogController(UsersCatalogActivity activity, Callbacks callbacks, ContactItem defaultGroup, ContactItem scrollTo, int groupsOnStart) {
        this.activity = activity;
        this.defaultGroup = defaultGroup;
        this.scrollTo = scrollTo;
        this.groupsOnStart = groupsOnStart;
    }

    public void bindViews(LinearLayout nothingLayout, TextView nothingCaption, ExpandableListView listView,
                          ExpandableListView fromDbListView, ListView searchTextListView, ImageView searchButton,
                          EditText searchText, ImageView clearImage, LinearLayout searchLayout, ImageView cancelButton,
                          LinearLayout nothingCaptionLayout, HorizontalScrollView filtersScroll, LinearLayout filtersLayout,
                          LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.listView = listView;
        this.searchText = searchText;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        // Hides the views this screen does not use; the nothing panel stays hidden until a reply
        // comes back empty.
        fromDbListView.setVisibility(View.GONE);
        searchTextListView.setVisibility(View.GONE);
        filtersScroll.setVisibility(View.GONE);
        nothingLayout.setVisibility(View.GONE);
        // Removes the default expand arrow from the group rows.
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);
        // The search button and the whole search bar both reload with the current text.
        View.OnClickListener search = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        };
        searchButton.setOnClickListener(search);
        searchLayout.setOnClickListener(search);
        // Empties the text, then reloads with an empty query.
        View.OnClickListener clear = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CatalogController.this.searchText.setText("");
                load();
            }
        };
        clearImage.setOnClickListener(clear);
        cancelButton.setOnClickListener(clear);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action reloads, not just search; returning true consumes it.
                load();
                return true;
            }
        });
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    public void setPreloading(boolean preload) {
        // Before bindViews the preloader views are null, so the call does nothing.
        if (preloaderLayout == null) return;
        TagAnimator.setAnimated(444, preloaderImage, preload, "catalog.load", activity);
        preloaderLayout.setVisibility(preload ? View.VISIBLE : View.GONE);
    }

    /** A change of the contact list (message 63) redraws the "in contacts" marks. */
    public boolean handleMessage(Message msg) {
        // Returning false leaves message 63 to the other handlers too.
        if (msg.what == 63) adapter.notifyDataSetChanged();
        return false;
    }

    public void start() {
        started = true;
        // Later starts keep the results already shown unless a reply was dropped.
        if (firstLoad || loadPending) load();
    }

    public void stop() {
        started = false;
    }

    public void resume() {
        adapter.notifyDataSetChanged();
    }

    public void pause() {
        BaseActivity.hideKeyboard(activity, searchText);
    }

    private void load() {
        // Trimmed, so a query of spaces is sent as "".
        final String query = searchText.getText().toString().trim();
        setPreloading(true);
        loadPending = true;
        ContactOperations.requestCatalog(query, new ContactOperations.ReplyListener() {
            @Override
            public void onReply(String reply) {
                // A dropped reply keeps loadPending true, and start() then asks again.
                if (!started) return;
                loadPending = false;
                setPreloading(false);
                show(reply);
            }
        });
    }

    /**
     * A null or unparsable reply leaves both lists empty and shows "Справочник недоступен"; a
     * parsed reply with no groups shows "Никого не найдено".
     */
    private void show(String reply) {
        groups.clear();
        users.clear();
        JSONObject obj = ContactOperations.parse(reply);
        JSONArray list = obj == null ? null : obj.optJSONArray("groups");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject g = list.optJSONObject(i);
            ArrayList<BlacklistUserItem> groupUsers = new ArrayList<>();
            JSONArray userList = g.optJSONArray("users");
            for (int j = 0; userList != null && j < userList.length(); j++) {
                // null: catalogue users are not tied to a contact group here.
                groupUsers.add(ContactOperations.toUser(userList.optJSONObject(j), null));
            }
            groups.add(g.optString("name"));
            users.add(groupUsers);
        }
        // The adapter hears of the new groups before expandGroup is called on them.
        adapter.notifyDataSetChanged();
        boolean nothing = groups.isEmpty();
        nothingCaption.setText(obj == null ? "Справочник недоступен" : "Никого не найдено");
        nothingLayout.setVisibility(nothing ? View.VISIBLE : View.GONE);
        listView.setVisibility(nothing ? View.GONE : View.VISIBLE);
        for (int i = 0; i < groups.size(); i++) {
            // Example: with 5 groups and groupsOnStart 2, the first reply expands groups 0 and 1;
            // with -1 it expands all five; any later reply expands all five.
            boolean expand = groupsOnStart < 0 || i < groupsOnStart || !firstLoad;
            if (expand) listView.expandGroup(i);
        }
        // Every group is searched, so when the user is listed in several, each one is expanded and
        // the last selection made is the one that stays.
        if (firstLoad && scrollTo != null) {
            for (int i = 0; i < groups.size(); i++) {
                int j = users.get(i).indexOf(scrollTo);
                if (j >= 0) {
                    listView.expandGroup(i);
                    listView.setSelectedChild(i, j, true);
                }
            }
        }
        // Cleared even when the first reply was empty or failed.
        firstLoad = false;
    }

    /** Asks for a contact group (a listed one or a new name; the default group first) and adds the user to it. */
    private void addToContacts(final BlacklistUserItem user) {
        AddToContactsDialog.showDialog(activity, user.getId(), user, defaultGroup, new AddToContactsDialog.AddToContactsListener() {
            @Override
            public void onGroupChosen(int responseCode, ContactItem.ContactGroup group, String groupName) {
                // Only response code 0 adds the user; the outcome goes to the session key's
                // handler as message 15.
                if (responseCode == 0) ContactOperations.addToChosenGroup(user, group, groupName, activity.getSessionKey());
            }
        }, 0);
    }

    /**
     * Reads groups and users by position; ids are positions, so they are not stable across
     * reloads.
     */
    private class CatalogAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return users.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return users.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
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
            ((TextView) view.findViewById(R.id.contactListGroupName)).setText(groups.get(groupPosition));
            ((TextView) view.findViewById(R.id.contactListGroupCount)).setText(String.valueOf(users.get(groupPosition).size()));
            // Catalogue groups have no menu.
            view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).setVisibility(View.GONE);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
            final BlacklistUserItem user = users.get(groupPosition).get(childPosition);
            // The shared contact-row binding draws the row; the lines after it adjust the parts
            // that differ in the catalogue.
            ContactRowLayout.bindUser(view, user, AvatarLoader.getAvatar(user, true));
            ((ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage)).setImageDrawable(ResourceUtils.getDrawable(
                    BlacklistUserItem.isInContacts(user.getId()) ? "@drawable;vmg_check_in_contacts" : "@drawable;vmg_check_not_in_contacts"));
            view.findViewById(R.id.ContactsUserInContactsStatusLayout).setVisibility(View.VISIBLE);
            // Alarm, typing, unread and menu parts belong to the contact list only.
            for (int id : new int[]{R.id.ContactsUserAlarmAnimationImg, R.id.ContactsUserTypingAnimationImg,
                    R.id.ContactsUserUnreadMsgsAnimationLayout, R.id.ContactsUserMenuImgBtnLayout}) {
                view.findViewById(id).setVisibility(View.GONE);
            }
            // No divider below a group's last user.
            view.findViewById(R.id.contactListUserInfoDivider).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
            // Listeners are set again on each bind because a recycled view may have belonged to
            // another user.
            view.findViewById(R.id.ContactsUserInContactsStatusLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the mark of a user who is already in contacts does nothing.
                    if (!BlacklistUserItem.isInContacts(user.getId())) addToContacts(user);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.openInfo(activity, user);
                }
            });
            return view;
        }
    }
}
