/*
 * Checks that the Application class and launcher activity named by the manifest start up, that the
 * app's foreground flag follows the activity lifecycle, and how the main screen handles its
 * start-tab extra and opening messages. Before each test, signedIn resets a static
 * started-activity counter by reflection, signs in on the rule's server, starts the contacts cache
 * load and runs the queued work. Foreground changes are checked two ways: through
 * ApplicationCustom.isInForeground and through lines logged under the "LISTENERS" tag. ShadowLog
 * is therefore cleared just before the step whose log lines are counted.
 */
package ru.talvovan.app_288000005793;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import contacts.ContactItem;
import contacts.ContactsCache;
import stubs.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app as Android starts it: the manifest's Application class and launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * JUnit gives each test a fresh rule, and with it fresh server data. signIn, idle and the
     * server lists all go through this rule.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** The app as a signed-in user finds it, with the contact list the server sent. */
    @Before
    public void signedIn() throws Exception {
        // The started-activity count is process-wide: forget screens that other test classes left started.
        java.lang.reflect.Field count = ApplicationCustom.class.getDeclaredField("activeActivityCount");
        // The counter is a private static field, so it must be made accessible first. The setInt
        // target is null because a static field has no instance.
        count.setAccessible(true);
        count.setInt(null, 0);
        // The order matters: sign in, then load, then idle. ContactsCache.load is only started
        // here, and stub.idle runs the queued server work, so each test begins with the list
        // already loaded.
        stub.signIn("anna@example.org", "anna-pass");
        ContactsCache.load();
        stub.idle();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void launcherShowsMainScreenAndLastStopGoesToBackground() throws Exception {
        // Robolectric builds the Application object from the manifest, so this checks that the
        // manifest names ApplicationCustom.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationCustom);
        assertTrue(ApplicationCustom.getAppContext() != null);

        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager rather than a fixed class. The cast
        // to ContactsMainMenuActivity below therefore checks which activity the manifest marks as
        // launcher.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so by the next assertion the
        // started-activity count has gone from 0 to 1.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) controller.get();

        assertTrue(ApplicationCustom.isInForeground());
        assertEquals("Talvovan", ((TextView) main.actionBarDefaultView).getText().toString());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.mainMenuTabs);
        // The strip has four tabs, checked by caption at index 0 and index 3. With no start-tab
        // extra, the current tab is TAB_CONTACTS.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Контакты", tabs.getTabAt(0).getText().toString());
        assertEquals("Сервисы", tabs.getTabAt(3).getText().toString());
        assertEquals(ContactsMainMenuActivity.TAB_CONTACTS, main.getCurrentTab());

        // Clearing the log here limits the count below to what stopping this one activity
        // dispatches.
        ShadowLog.clear();
        // Stopping the only started activity takes the count from 1 to 0. The assertion then
        // expects exactly one "dispatch app->bg" line, so listeners are told once, not once per
        // lifecycle step.
        controller.pause().stop();
        assertFalse(ApplicationCustom.isInForeground());
        assertEquals(1, ShadowLog.getLogsForTag("LISTENERS").stream()
                .filter(l -> l.msg.equals("dispatch app->bg")).count());
    }

    @Test
    public void openMessagesStartsUserPageOnMessagesTabAndRecordsTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", ContactsMainMenuActivity.TAB_HOMEPAGE);
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        // openMessages(7, true) starts OtherUserActivity with the element key
        // ContactItem.makeKey(2, 7) and the messages action string as extras. It also records the
        // current tab, TAB_HOMEPAGE from the start extra, under "messages_last_fragment".
        main.openMessages(7, true);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("ru.talvovan.app_288000005793.OtherUserActivity", next.getComponent().getClassName());
        assertEquals(ContactItem.makeKey(2, 7), next.getStringExtra("bundle_param_element"));
        assertEquals(main.getString(R.string.action_messages_with_user), next.getStringExtra("user_activity"));
        assertEquals(ContactsMainMenuActivity.TAB_HOMEPAGE, ContactsMainMenuActivity.getStartTab("messages_last_fragment"));
    }

    @Test
    public void startTabExtraSelectsTabAndRotationStaysInForeground() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", ContactsMainMenuActivity.TAB_SERVICES);
        ActivityController<ContactsMainMenuActivity> controller = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup();
        assertEquals(ContactsMainMenuActivity.TAB_SERVICES, controller.get().getCurrentTab());

        ShadowLog.clear();
        // recreate destroys this instance and starts a new one. The flag stays true and nothing is
        // logged under LISTENERS, so a configuration change is not reported as going to the
        // background.
        controller.recreate();
        assertTrue(ApplicationCustom.isInForeground());
        assertEquals(0, ShadowLog.getLogsForTag("LISTENERS").size());
    }
}
