/*
 * Supplies the pages of a tabbed ViewPager2 screen, one per key in tabKeys, and builds the
 * matching tab views. createFragment makes each page from the ElementArgs whose tabKey matches its
 * key. addArgs replaces a tab's arguments, and setTabKeys followed by notifyTabsChanged changes
 * which pages exist. A page is identified by its key's hash, which lets the pager keep an existing
 * fragment when tabs around it come and go, and lets getFragmentAt find that fragment in the
 * fragment manager.
 */
package app.adapters;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.animation.ViewUtils;
import app.marks.OneElementMarksFragment;
import app.marks.OneElementMessagesFragment;
import app.marks.OtherUserMarksFragment;
import app.marks.OtherUserPublicFilesFragment;
import marks.MarksPage;
import fragments.MessagesFragment;
import fragments.OneElementInfoFragment;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

/**
 * The pages of an element's or a user's screen (a ViewPager2 adapter), one per tab key
 * ("messages_tab", "feed_tab", "public_files_tab", "marks_tab", "info_tab"), each made from the
 * start arguments of its tab (one ElementArgs per tab), and the views of their tabs.
 */
public class ElementArgsHolder extends FragmentStateAdapter {

    /** The height of the tab strip. */
    public int tabHeight;

    /**
     * Used only to look up pages the pager has already added.
     */
    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final boolean isUser;
    /**
     * Start arguments keyed by a slot number; argsOf finds them by tabKey, so the slot numbers
     * themselves carry nothing.
     */
    private final HashMap<Integer, ElementArgs> argsMap;
    private final ArrayList<String> tabKeys = new ArrayList<>();
    private boolean feedEnabled;

    public ElementArgsHolder(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean isUser,
                             boolean publicFilesEnabled, boolean feedEnabled, boolean fullSize,
                             HashMap<Integer, ElementArgs> argsMap, ArrayList<String> tabKeys) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.isUser = isUser;
        this.feedEnabled = feedEnabled;
        // A null map becomes an empty one, so argsOf and addArgs never meet null.
        this.argsMap = argsMap == null ? new HashMap<Integer, ElementArgs>() : argsMap;
        // The keys are copied into this adapter's own list, so later edits to the caller's list
        // don't change the pages; setTabKeys is the way to change them.
        if (tabKeys != null) this.tabKeys.addAll(tabKeys);
        // The strip is 56 dp tall on a full-size screen and 44 dp otherwise, stored in px.
        this.tabHeight = ViewUtils.dpToPx(fullSize ? 56 : 44, activity);
    }

    @Override
    public int getItemCount() {
        return tabKeys.size();
    }

    /** Pages are known by their tab key, so they stay when tabs come and go. */
    @Override
    public long getItemId(int position) {
        // The id depends only on the key, e.g. "feed_tab" gets the same id at position 1 or 2, so
        // its fragment survives a reorder.
        return tabKeys.get(position).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Must agree with getItemId: the pager asks about the ids of the fragments it holds, and a
        // false answer drops the page whose key left tabKeys.
        for (String key : tabKeys) {
            if (key.hashCode() == itemId) return true;
        }
        return false;
    }

    /** The page shown at position, or null while it has not been made (or was dropped). */
    public Fragment getFragmentAt(int position) {
        if (position < 0 || position >= tabKeys.size()) return null;
        // Relies on the tag the pager gives its pages, "f" followed by the item id; null when the
        // page isn't in the fragment manager.
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    /** The arguments of the tab (the last ones given for its key). */
    private ElementArgs argsOf(String tabKey) {
        // Returns the first match in the map's iteration order, which for a HashMap isn't
        // insertion order, so the result is only well defined while each key has one entry.
        for (ElementArgs args : argsMap.values()) {
            if (tabKey.equals(args.tabKey)) return args;
        }
        return null;
    }

    /** New start arguments of a tab, taking the place of the ones of the same tab. */
    public void addArgs(ElementArgs args) {
        if (args == null) return;
        // A new key goes to slot size(), e.g. slot 2 when slots 0 and 1 are filled; the loop
        // switches to the slot of an entry with the same tabKey so that entry is overwritten. A
        // null tabKey never matches and always takes slot size().
        int slot = argsMap.size();
        for (Map.Entry<Integer, ElementArgs> e : argsMap.entrySet()) {
            if (args.tabKey != null && args.tabKey.equals(e.getValue().tabKey)) slot = e.getKey();
        }
        argsMap.put(slot, args);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        String key = tabKeys.get(position);
        ElementArgs args = argsOf(key);
        // A tab with no arguments gets the defaults (element key null, ids -1, empty search
        // strings) instead of failing.
        if (args == null) args = new ElementArgs();
        Bundle bundle = new Bundle();
        // Only pages built with this bundle read it; the public files and marks pages return early
        // and get their arguments through newInstance.
        bundle.putString("bundle_param_element", args.elementKey);
        Fragment page;
        if (key.equals("messages_tab")) {
            if (isUser) {
                bundle.putString("messages_start_search_string", args.messagesSearchString);
                // The message to scroll to is passed as "ser:num", e.g. msgSerId 3 and msgNumId 17
                // give "3:17"; the defaults give "-1:-1".
                bundle.putString("msg_to_scroll_to_on_start", args.msgSerId + ":" + args.msgNumId);
                page = new MessagesFragment();
            } else {
                page = new OneElementMessagesFragment();
            }
        } else if (key.equals("feed_tab")) {
            bundle.putInt("forum_msg_ser_id", args.forumMsgSerId);
            bundle.putInt("forum_msg_num_id", args.forumMsgNumId);
            bundle.putInt("forum_msg_root_ser_id", args.forumMsgRootSerId);
            bundle.putInt("forum_msg_root_num_id", args.forumMsgRootNumId);
            bundle.putString("forums_start_search_string", args.forumsSearchString);
            page = new MarksPage();
        } else if (key.equals("public_files_tab")) {
            return OtherUserPublicFilesFragment.newInstance(args, args.folderMode);
        } else if (key.equals("marks_tab")) {
            return isUser ? OtherUserMarksFragment.newInstance(args) : OneElementMarksFragment.newInstance(args);
        } else {
            // Any key not matched above, "info_tab" included, opens the info page.
            page = new OneElementInfoFragment();
        }
        page.setArguments(bundle);
        return page;
    }

    /** The caption of a tab. */
    private String captionOf(String tabKey) {
        int res;
        // Each tab has two captions: the user's screen takes the "with user" string, the element's
        // screen the element one; unknown keys get the info caption.
        if ("messages_tab".equals(tabKey)) res = isUser ? R.string.action_messages_with_user : R.string.action_element_messages;
        else if ("feed_tab".equals(tabKey)) res = isUser ? R.string.action_forum_with_user : R.string.action_element_forums;
        else if ("public_files_tab".equals(tabKey)) res = isUser ? R.string.action_public_files_with_user : R.string.action_element_public_files;
        else if ("marks_tab".equals(tabKey)) res = isUser ? R.string.action_marks_with_user : R.string.action_element_marks;
        else res = isUser ? R.string.action_other_user_info : R.string.action_element_info;
        return activity.getString(res);
    }

    /**
     * The view of a tab (tab_indicator_with_number): its caption, its count badge; a tab that
     * can't be opened is dimmed. needBlackList: the page is another user's.
     */
    public View createTabIndicator(String tabKey, boolean needBlackList, boolean available) {
        // Inflated with no parent; the caller attaches the view to the tab strip.
        View view = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
        String caption = captionOf(tabKey);
        ((TextView) view.findViewById(R.id.tabWithNumberCaptionText)).setText(caption);
        view.setContentDescription(caption);
        // A tab that can't be opened is drawn at 40% opacity.
        view.setAlpha(available ? 1f : 0.4f);
        return view;
    }

    public void setFeedEnabled(boolean feedEnabled) {
        this.feedEnabled = feedEnabled;
    }

    /**
     * The pager sees the new keys only after notifyTabsChanged.
     */
    public void setTabKeys(ArrayList<String> keys) {
        tabKeys.clear();
        if (keys != null) tabKeys.addAll(keys);
    }

    public void notifyTabsChanged() {
        // The pager then reads the count and ids again, uses containsItem to drop pages whose key
        // is gone, and calls createFragment for new keys.
        notifyDataSetChanged();
    }

    /** The arguments of one tab: the element ("category:id"), the tab, and what it starts with. */
    public static class ElementArgs {
        public boolean fromPush;
        public String elementKey;
        public String tabKey;
        public String tabTag;
        public String marksTryOpenReminder = "";
        public String marksSearchString = "";
        /**
         * Ids default to -1, meaning no starting item; search strings default to empty, meaning no
         * search.
         */
        public int marksFolderId = -1;
        public int startMarkIncrementId = -1;
        public int startMarkSerId = -1;
        public int startMarkNumId = -1;
        public int forumMsgSerId = -1;
        public int forumMsgNumId = -1;
        public int forumMsgRootSerId = -1;
        public int forumMsgRootNumId = -1;
        public String forumsSearchString = "";
        public boolean scrollToMsgFromMark;
        public String messagesSearchString = "";
        public boolean needToScrollTypeMsg;
        public int msgNumId = -1;
        public int msgSerId = -1;
        /** The public files tab: folder mode, the element whose folders are shown, and its URLs. */
        public int folderMode = 1;
        public contacts.ContactItem elementInfo;
        public String startUrl;
        public String currentUrl;
        public String topParentUrl;

        public ElementArgs() {
        }

        public ElementArgs(boolean fromPush, String elementKey, String tabKey, String marksTryOpenReminder,
                           String marksSearchString, int marksFolderId, int forumMsgSerId, int forumMsgNumId,
                           int forumMsgRootSerId, int forumMsgRootNumId, String forumsSearchString) {
            this.fromPush = fromPush;
            this.elementKey = elementKey;
            this.tabKey = tabKey;
            this.marksTryOpenReminder = marksTryOpenReminder;
            this.marksSearchString = marksSearchString;
            this.marksFolderId = marksFolderId;
            this.forumMsgSerId = forumMsgSerId;
            this.forumMsgNumId = forumMsgNumId;
            this.forumMsgRootSerId = forumMsgRootSerId;
            this.forumMsgRootNumId = forumMsgRootNumId;
            this.forumsSearchString = forumsSearchString;
        }
    }
}
