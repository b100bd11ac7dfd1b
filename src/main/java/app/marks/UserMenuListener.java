/*
 * Builds the popup menu for a contact row. The tapped view's tag holds "userId;groupId", which is
 * parsed and turned into element items. Each entry gets its own small listener class that holds
 * this listener, so it can reach the fragment and its activity. The signed-in user's own row shows
 * their own files instead of shared ones, and has no move or remove entries.
 */
package app.marks;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import contacts.ContactItem;
import elements.ElementFactory;

import core.AppContract;

import config.FeatureFlags;

import strings.StringUtils;

import utils.CommonFiles;
import app.animation.ContextMenus;
import app.animation.ContextMenus.ContextMenuItem;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

class UserMenuListener implements View.OnClickListener {

    /**
     * The entry listeners read this through parentListener.fragment to reach the hosting activity.
     */
    final ContactListFragment fragment;

    UserMenuListener(ContactListFragment cl) {
        fragment = cl;
    }

    @Override
    public void onClick(View v) {

        if (v == null || v.getTag() == null) return;
        // For example, the tag "42;7" gives user 42 in group 7; a part that is missing or can't be
        // read becomes -1.
        String tagValue = v.getTag().toString();
        StringUtils.DelimitedReader reader = new StringUtils.DelimitedReader(tagValue);
        int userId = reader.nextInt(";", -1);
        int groupId = reader.nextInt(";", -1);

        // A negative user id, including the -1 fallback, shows no menu; a group id of -1 is still
        // passed to ElementFactory.
        if (userId < 0) return;
        ContactItem userItem = ElementFactory.create(userId, 2);
        ContactItem group = ElementFactory.create(groupId, -1);

        // The signed-in user gets the "my" variants of the labels for info, messages, forum and
        // marks.
        boolean isMyself = userId == AppContract.currentUserId();
        ArrayList<ContextMenuItem> contextMenuItems = new ArrayList<>();

        ContextMenuItem infoMenuItem = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getResString(isMyself ? R.string.action_show_my_user_info : R.string.action_show_user_info), new ShowUserInfoListener(this, userItem, userId));
        contextMenuItems.add(infoMenuItem);

        ContextMenuItem messagesMenuItem = new ContextMenuItem("@drawable;vmg_empty;vmg_new_messages", StringUtils.getResString(isMyself ? R.string.action_my_messages_name : R.string.action_messages_name), new ShowUserMessagesListener(this, userItem));
        contextMenuItems.add(messagesMenuItem);

        // The forum entry is added only when the item exists and reports a forum.
        if (userItem != null && userItem.hasForum()) {
            ContextMenuItem userForumMenuItem = new ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", StringUtils.getResString(isMyself ? R.string.action_show_my_user_forum : R.string.action_show_user_forum), new ShowUserForumListener(this, userItem));
            contextMenuItems.add(userForumMenuItem);
        }

        ContextMenuItem userMarksMenuItem = new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getResString(isMyself ? R.string.action_show_my_user_marks : R.string.action_show_user_marks), new ShowUserMarksListener(this, userItem, userId));
        contextMenuItems.add(userMarksMenuItem);

        boolean areFilesEnabled = CommonFiles.isEnabled();

        // Files entries depend on whose row this is: other users get shared files and the user's
        // own files, while the signed-in user gets only "my files", and neither appears when files
        // are disabled.
        boolean showCommonFiles = areFilesEnabled && userId != AppContract.currentUserId();
        if (showCommonFiles) {
            ContextMenuItem userFilesMenuItem = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", "Общие файлы с пользователем", new UserFilesListener(this, userItem));
            userFilesMenuItem.separatorBefore = false;
            userFilesMenuItem.separatorAfter = true;
            contextMenuItems.add(userFilesMenuItem);

            ContextMenuItem otherFilesMenuItem = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Файлы пользователя", new UserOtherFilesListener(this, userItem));
            contextMenuItems.add(otherFilesMenuItem);
        }

        boolean showMyFiles = areFilesEnabled && userId == AppContract.currentUserId();
        if (showMyFiles) {
            ContextMenuItem myFilesMenuItem = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_files_of_user", "Мои файлы", new MyFilesListener(this, userItem));
            myFilesMenuItem.separatorBefore = false;
            myFilesMenuItem.separatorAfter = true;
            contextMenuItems.add(myFilesMenuItem);
        }

        // moveAdded decides the remove entry's separator: before it when a move entry was added,
        // after it otherwise. Both entries are added under the same user-id test.
        boolean moveAdded;
        if (userId != AppContract.currentUserId()) {
            ContextMenuItem moveMenuItem = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_move_from", StringUtils.getResString(R.string.action_move_user_to_group_name), new MoveUserListener(this, userItem, group));

            moveMenuItem.separatorBefore = false;
            moveMenuItem.separatorAfter = true;

            contextMenuItems.add(moveMenuItem);
            moveAdded = true;
        } else {
            moveAdded = false;
        }

        if (userId != AppContract.currentUserId()) {
            ContextMenuItem removeFromGroupMenuItem = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getResString(R.string.action_remove_user_from_contacts), new RemoveUserListener(this, userItem, group));
            removeFromGroupMenuItem.separatorBefore = moveAdded;
            removeFromGroupMenuItem.separatorAfter = !moveAdded;
            contextMenuItems.add(removeFromGroupMenuItem);
        }

        if(FeatureFlags.isCatalogEnabled()) {
            ContextMenuItem catalogButton = new ContextMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted", "Справочник и добавление контактов", new CatalogClickListener(this));
            catalogButton.separatorBefore = false;
            catalogButton.separatorAfter = true;
            contextMenuItems.add(catalogButton);
        }

        // The menu is anchored on the tapped view and sized from the screen and menu dimensions
        // that the activity reports.
        BaseActivity a = fragment.getMainActivity();
        Point screenSize = a.getScreenSize();
        int w = screenSize.x;
        int h = screenSize.y;
        ContextMenus.show(contextMenuItems, a, v, w, h, a.getMenuWidth(), a.getMenuHeight(), false);
    }
}
