/*
 * Opens the users catalogue and the black list as a signed-in user. It checks server-backed
 * search, opening a user's page, the empty state, a search answered while the screen is stopped,
 * and removing a blocked user through a popup menu. The static helpers find and clickMenu walk
 * view trees depth-first, and ElementPagesTest reuses them.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contacts.ContactItem;
import stubs.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The users catalogue and the black list, as the main screen opens them, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * This returns only the activity and drops its controller. Use stub.start directly when the
     * test needs lifecycle steps such as pause and resume.
     */
    private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        return stub.start(cls, intent).get();
    }

    @Before
    public void signIn() {
        stub.signIn("anna@example.org", "anna-pass");
    }

    public static void clickMenu(String title) {
        // Only the latest PopupWindow Robolectric recorded is searched, so the menu must be shown
        // just before this call.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(popup.getContentView(), title);
        if (item == null) fail("no menu entry " + title);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        // The matching TextView may have no click listener of its own. The loop above climbs to
        // the nearest ancestor that has one, and that ancestor is clicked.
        item.performClick();
    }

    public static View find(View v, String text) {
        // The match is on the whole text, compared exactly, for example "Убрать из черного
        // списка".
        return find(v, f -> f instanceof TextView && text.equals(((TextView) f).getText().toString()));
    }

    /** The first view under v (v itself first, then its children in order) that matches. */
    public static View find(View v, java.util.function.Predicate<View> match) {
        // The search is pre-order: v itself, then each child subtree by index. The first match
        // wins, and null means nothing matched.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void catalogueSearchesTheServerAndOpensAUser() {
        BaseActivity main = start(ContactsMainMenuActivity.class, null);
        org.robolectric.android.controller.ActivityController<UsersCatalogActivity> screen = stub.start(UsersCatalogActivity.class, new Intent(main, UsersCatalogActivity.class));
        UsersCatalogActivity catalog = screen.get();
        stub.idle();
        ExpandableListView groups = catalog.findViewById(R.id.usersCatalogAvailableUsersListView);
        // Before any search the catalogue shows two groups.
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());

        ((EditText) catalog.findViewById(R.id.usersCatalogSearchText)).setText("вер");
        // The global search goes to the server. After idle, one group remains, and its first child
        // is the user whose name contains the search text.
        catalog.findViewById(R.id.usersCatalogGlobalSearchBtn).performClick();
        stub.idle();
        assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
        assertEquals("Вера Смирнова", ((ContactItem) groups.getExpandableListAdapter().getChild(0, 0)).getName());

        // The child row is built with getChildView and clicked. The page it starts gets the
        // element key "2:3".
        groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups).performClick();
        Intent opened = shadowOf(catalog).getNextStartedActivity();
        assertEquals("2:3", opened.getStringExtra("bundle_param_element"));

        ((EditText) catalog.findViewById(R.id.usersCatalogSearchText)).setText("нет такого");
        catalog.findViewById(R.id.usersCatalogGlobalSearchBtn).performClick();
        stub.idle();
        // A search with no results shows the nothing-available layout.
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.usersCatalogNothingAvailableLayout).getVisibility());

        // A search answered while the screen is away shows when it comes back.
        ((EditText) catalog.findViewById(R.id.usersCatalogSearchText)).setText("вер");
        catalog.findViewById(R.id.usersCatalogGlobalSearchBtn).performClick();
        // The search is sent and the screen is stopped before idle, so the server answers while
        // the screen is away. After start, resume and another idle, the single result group is
        // shown.
        screen.pause().stop();
        stub.idle();
        screen.start().resume();
        stub.idle();
        assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void blackListShowsTheBlockedUsersAndItsMenuTakesOneOff() {
        ContactsMainMenuActivity main = start(ContactsMainMenuActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.main_menu_blacklist);
        BlacklistActivity screen = start(BlacklistActivity.class, shadowOf(main).getNextStartedActivity());
        stub.idle();
        ListView users = screen.findViewById(R.id.activityBlacklistUsersListView);
        // The black list starts with one blocked user.
        assertEquals(1, users.getAdapter().getCount());
        View row = users.getAdapter().getView(0, null, users);
        assertEquals("Дарья Кузнецова", ((TextView) row.findViewById(R.id.blacklistUserNameText)).getText().toString());

        // The row's menu button opens a popup, and clickMenu picks the remove entry from it.
        row.findViewById(R.id.blacklistUserMenuImgBtnLayout).performClick();
        clickMenu("Убрать из черного списка");
        stub.idle();
        assertEquals(0, users.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
        // After removal the list is empty, the no-users layout shows, and the server's black list
        // for owner 1 has an empty users array.
        assertEquals(0, stub.server.find("blacklists", "owner", 1).optJSONArray("users").length());
    }
}
