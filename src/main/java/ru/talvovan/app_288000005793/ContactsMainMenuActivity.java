package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.AddToContactsDialog;
import app.animation.BundleUtils;
import app.animation.Log;
import app.animation.PreferenceStore;
import contacts.ContactItem;
import contacts.ContactOperations;

/**
 * The main screen (the launcher): four tabs, each a fragment created with its tab name, and an
 * options menu with the screens that nothing else opens.
 * The start tab comes from the "start_tab_activity" extra (a tab name, see getStartTab), else the
 * start page chosen in the settings (the contacts tab until one is chosen). Opening a user's
 * messages or forum from a tab records that tab, so coming back from there (getStartTab of
 * "messages_last_fragment" / "forums_last_fragment") shows it again.
 */
public class ContactsMainMenuActivity extends BaseActivity {

    public static final String TAB_CONTACTS = "main:contacts";
    public static final String TAB_ALL_MARKS = "main:all_marks";
    public static final String TAB_HOMEPAGE = "main:brandhomepage";
    public static final String TAB_SERVICES = "main:services";

    private static final String[] TABS = {TAB_CONTACTS, TAB_ALL_MARKS, TAB_HOMEPAGE, TAB_SERVICES};
    private static final int[] TAB_TITLES = {R.string.main_tab_contacts, R.string.main_tab_all_marks,
            R.string.main_tab_brandhomepage, R.string.main_tab_services};

    /**
     * Screens of the options menu, by the id of their item in res/menu/main_menu.xml. Adding a
     * screen: its <item> in main_menu.xml and one line here.
     */
    private static final Map<Integer, Class<?>> MENU_SCREENS = new LinkedHashMap<Integer, Class<?>>();
    static {
        MENU_SCREENS.put(R.id.main_menu_notes, NotesActivity.class);
        MENU_SCREENS.put(R.id.main_menu_all_marks, AttentionOnActivity.class);
        MENU_SCREENS.put(R.id.main_menu_blacklist, BlacklistActivity.class);
        MENU_SCREENS.put(R.id.main_menu_settings, ApplicationSettingsActivity.class);
        MENU_SCREENS.put(R.id.main_menu_channels, ManageForumsActivity.class);
        MENU_SCREENS.put(R.id.main_menu_registration, RegisterUserActivity.class);
        MENU_SCREENS.put(R.id.main_menu_create_community, CreateTalvovanCommunityActivity.class);
    }

    private static final String PREFS_SECTION = "main_menu";

    private ViewPager2 pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_main_menu);

        pager = (ViewPager2) findViewById(R.id.mainMenuPager);
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return createTabFragment(TABS[position]);
            }

            @Override
            public int getItemCount() {
                return TABS.length;
            }
        });
        TabLayout tabs = (TabLayout) findViewById(R.id.mainMenuTabs);
        new TabLayoutMediator(tabs, pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(TAB_TITLES[position]);
            }
        }).attach();

        showTab(BundleUtils.getStringExtra(getIntent(), "start_tab_activity", controllers.SettingsRepresentationController.getStartTab()), false);
    }

    /**
     * The fragment of a tab. Each tab's line is joined here when its fragment is in the build;
     * until then the tab shows an empty page.
     */
    private Fragment createTabFragment(String tabName) {
        switch (tabName) {
            case TAB_CONTACTS: return app.marks.ContactListFragment.newInstance(tabName);
            case TAB_ALL_MARKS: return app.marks.MarksFragment.newInstance(tabName, false);
            case TAB_HOMEPAGE: return app.marks.TalvovanHomepageFragment.newInstance(tabName);
            case TAB_SERVICES: return ServicesFragment.newInstance(tabName);
            default: return new Fragment();
        }
    }

    /** A start of this screen while it is on top (e.g. the alarm row's) switches to its tab. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showTab(BundleUtils.getStringExtra(intent, "start_tab_activity", getCurrentTab()), false);
    }

    private void showTab(String tabName, boolean smooth) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tabName)) {
                pager.setCurrentItem(i, smooth);
                return;
            }
        }
    }

    /** The name of the tab shown now. */
    public String getCurrentTab() {
        return TABS[pager.getCurrentItem()];
    }

    /** The tab to start on for a "last fragment" tag: the tab that was shown when it was recorded. */
    public static String getStartTab(String lastFragmentTag) {
        return PreferenceStore.getString(PREFS_SECTION, lastFragmentTag, TAB_CONTACTS, false);
    }

    private void recordTab(String lastFragmentTag) {
        PreferenceStore.putString(PREFS_SECTION, lastFragmentTag, getCurrentTab(), false);
    }

    /**
     * A user's page on one tab, recording the tab shown now under lastFragmentTag (see getStartTab).
     * fromDefault: back from there returns here (the page does not pick its way back itself).
     */
    private Intent userPage(int userId, int tabTitle, boolean fromDefault, String lastFragmentTag) {
        Intent intent = createPageIntent(this, 2, userId, tabTitle, 0);
        BundleUtils.putBoolean(intent, "from_default", fromDefault);
        if (lastFragmentTag != null) recordTab(lastFragmentTag);
        return intent;
    }

    public void openMessages(int userId, boolean fromDefault) {
        startTrackedActivity(this, userPage(userId, R.string.action_messages_with_user, fromDefault,
                "messages_last_fragment"), "cmma:open_messages u=" + userId);
    }

    /** A user's forum; with unread posts (counter > 0) it scrolls to the first one. */
    public void openForum(int userId, int counter, boolean fromDefault) {
        Intent intent = userPage(userId, R.string.action_forum_with_user, fromDefault, "forums_last_fragment");
        BundleUtils.putBoolean(intent, "need_to_scroll_to_first_unread", counter > 0);
        startTrackedActivity(this, intent, "cmma:open_forum u=" + userId);
    }

    public void openUserInfo(int userId, boolean fromDefault) {
        startTrackedActivity(this, userPage(userId, R.string.action_other_user_info, fromDefault, null),
                "cmma:open_user_info u=" + userId);
    }

    public void openMarks(int userId, boolean fromDefault) {
        startTrackedActivity(this, userPage(userId, R.string.action_marks_with_user, fromDefault, null),
                "cmma:open_marks u=" + userId);
    }

    /**
     * Asks for a contact group (a listed one or a new name) and adds the contact to it. For a
     * contact group (its menu's "add contact"), the contacts to add are picked in the users
     * catalogue.
     */
    public void addContactToGroup(boolean move, final ContactItem item) {
        if (item instanceof ContactItem.ContactGroup) {
            Intent intent = new Intent(this, UsersCatalogActivity.class);
            BundleUtils.putString(intent, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", ContactItem.toKey(item));
            startTrackedActivity(this, intent, "cmma:add_contact_to_group " + item.getId());
            return;
        }
        AddToContactsDialog.showDialog(this, item.getId(), item, null, new AddToContactsDialog.AddToContactsListener() {
            @Override
            public void onGroupChosen(int responseCode, ContactItem.ContactGroup group, String groupName) {
                if (responseCode == 0) ContactOperations.addToChosenGroup(item, group, groupName, getSessionKey());
            }
        }, move ? 1 : 0);
    }

    /** The screen that adds a service to the services tab. */
    public void showAddService() {
        startTrackedActivity(this, new Intent(this, AddApplicationActivity.class),
                "cmma:add_service");
    }

    /** Events of the tabs' fragments (create, start, resume, reload), for the log. */
    public void onTabEvent(String tabName, String event) {
        Log.info("cmma:" + tabName, event);
    }

    @Override
    public void setupTitle() {
        setActionBarTitle(getString(R.string.app_name));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** The web registration page of the server (WebRegisterUserActivity), without a sign-in token. */
    private void openWebRegistration() {
        Intent intent = new Intent(this, WebRegisterUserActivity.class);
        BundleUtils.putString(intent, "web_app_title_param", getString(R.string.main_menu_web_registration));
        BundleUtils.putString(intent, "web_app_start_url_param", app.animation.ServerConfig.getWebRegistrationUrl());
        BundleUtils.putString(intent, "web_app_tag_for_log_param", "web_registration");
        BundleUtils.putBoolean(intent, "web_app_need_token_param", false);
        BundleUtils.putBoolean(intent, "web_app_register_user_param", true);
        startTrackedActivity(this, intent, "cmma:web_registration");
    }

    /** The material form (AddTalvovanMaterialActivity) for one of the user's channels, picked in a list. */
    private void chooseChannelForMaterial() {
        final java.util.ArrayList<ContactItem> channels = new java.util.ArrayList<ContactItem>(app.forums.ForumAccess.getForums());
        if (channels.isEmpty()) {
            android.widget.Toast.makeText(this, "Нет каналов для публикации", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        java.util.Collections.sort(channels, (a, b) -> a.getDisplayName().compareTo(b.getDisplayName()));
        String[] names = new String[channels.size()];
        for (int i = 0; i < names.length; i++) names[i] = channels.get(i).getDisplayName();
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.main_menu_add_material)
                .setItems(names, (dialog, which) -> {
                    Intent intent = new Intent(this, AddTalvovanMaterialActivity.class);
                    BundleUtils.putIntExtra(intent, "ELEMENT_TO_POST_CAT_ID", channels.get(which).getKind());
                    BundleUtils.putIntExtra(intent, "ELEMENT_TO_POST_EL_ID", channels.get(which).getId());
                    startTrackedActivity(this, intent, "cmma:add_material");
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_menu_add_material) {
            chooseChannelForMaterial();
            return true;
        }
        if (item.getItemId() == R.id.main_menu_web_registration) {
            openWebRegistration();
            return true;
        }
        if (item.getItemId() == R.id.main_menu_public_files) {
            // The file store's root (WebDAV setting 0, the server's own store).
            startTrackedActivity(this, new Intent(this, WebDavPublicFilesActivity.class)
                    .putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0), "cmma:public_files");
            return true;
        }
        Class<?> screen = MENU_SCREENS.get(item.getItemId());
        if (screen != null) {
            startTrackedActivity(this, new Intent(this, screen), "cmma:menu>" + screen.getSimpleName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
