/*
 * Exercises the screens the settings area reaches: the stored settings, about and tech info, the
 * font test tools, the font adjustment screens and the views their sizes reach, the start page
 * editor, the common dialog's error report and the charts screens. Most tests open settings from
 * the main screen's menu with openSettings, then follow one row with clickOpens, which checks the
 * started class and builds that activity from its intent. Work that leaves the main thread is
 * awaited with waitFor, which sleeps and drains the main looper in turns. Server-backed screens
 * are settled with stub.idle(). Text sizes are compared in pixels through px under xxhdpi.
 */
package ru.talvovan.app_288000005793;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.animation.PreferenceStore;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;
import ru.talvovan.app_288000005793.utils.OwnWebView;
import stubs.StubServerRule;

/** The settings area's jobs, each from the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Holds the server whose base URL the about and tech screens show, and whose logs, startpage
     * and data entries the asserts read.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** The settings screen as the main screen's menu opens it. */
    private ActivityController<ApplicationSettingsActivity> openSettings() {
        // A main screen built with no extras; its settings menu item only starts an intent, and
        // the settings screen is built from that intent.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Returns the controller rather than the activity, so a test can take the screen through
        // pause, stop and destroy to make it store its values.
        return Robolectric.buildActivity(ApplicationSettingsActivity.class, intent).setup();
    }

    /** The screen the click on the view of the activity starts, created and shown. */
    private static <T extends android.app.Activity> T clickOpens(android.app.Activity from, int viewId, Class<T> cls) {
        // If the click starts nothing, intent is null and the next line throws; if it starts
        // another class, the assert fails.
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of a 10 ms sleep and a main looper drain (about 4 s), so results posted
        // back from other threads get run; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Breadth-first walk from root that returns the index-th view of the class in visiting order,
     * or null; seen counts only matching views, because && skips the increment for the others.
     */
    private static <V extends View> V find(View root, Class<V> cls, int index) {
        java.util.ArrayList<View> stack = new java.util.ArrayList<>();
        stack.add(root);
        int seen = 0;
        while (!stack.isEmpty()) {
            View v = stack.remove(0);
            if (cls.isInstance(v) && seen++ == index) return cls.cast(v);
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) stack.add(((ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    /** The text of a screen whose content is a ScrollView holding one TextView. */
    private static String contentText(android.app.Activity a) {
        // The content's first child is cast to the ScrollView and that view's first child to the
        // TextView; any other layout makes a cast here throw.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    private static View dialogView(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void settingsKeepStartPageAndCheckboxAndMainScreenStartsThere() {
        // Start page position 3 and the silent-mode checkbox are set, then the screen is destroyed
        // so that it stores them.
        ActivityController<ApplicationSettingsActivity> settings = openSettings();
        ((Spinner) settings.get().findViewById(R.id.appSettingsStartPageSpinner)).setSelection(3);
        ((CheckBox) settings.get().findViewById(R.id.appSettingSilentModeCheckBox)).setChecked(true);
        settings.pause().stop().destroy();

        // Reopening reads both values back, and a fresh main screen starts on TAB_SERVICES, the
        // tab that position 3 selects.
        ApplicationSettingsActivity again = openSettings().get();
        assertEquals(3, ((Spinner) again.findViewById(R.id.appSettingsStartPageSpinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.appSettingSilentModeCheckBox)).isChecked());
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        assertEquals(ContactsMainMenuActivity.TAB_SERVICES, main.getCurrentTab());
    }

    @Test
    public void aboutShowsNameAndVersionAndItsRowsOpenWhatTheyName() {
        AboutApplicationActivity about = clickOpens(openSettings().get(), R.id.appSettingsAboutText, AboutApplicationActivity.class);
        assertEquals("Talvovan", ((TextView) about.findViewById(R.id.aboutAppInfoName)).getText().toString());
        // Name and version come from the app's build info; the two upgrade rows start an
        // ACTION_VIEW for this package's store page and for the server's base URL.
        assertEquals("Версия 1.0 (1)", ((TextView) about.findViewById(R.id.aboutAppInfoVersion)).getText().toString());
        about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).performClick();
        Intent market = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=ru.talvovan.app_288000005793", market.getDataString());
        about.findViewById(R.id.aboutAppInfoUpgradeLayout).performClick();
        assertEquals(stub.server.getBaseUrl(), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void techInfoShowsServerAndOnlyTheBuildCodeOpensFontTests() {
        TechInfoActivity tech = clickOpens(openSettings().get(), R.id.appSettingsTechText, TechInfoActivity.class);
        assertTrue(((TextView) tech.findViewById(R.id.activityTechInfoServerText)).getText().toString().contains(stub.server.getBaseUrl()));
        // Three codes are tried: empty, a wrong number and the real build info. Only the last
        // starts FontTestActivity; for the others getNextStartedActivity is null, and the code is
        // the failure message.
        for (String code : new String[]{"", "12", TechInfoActivity.getBuildInfo()}) {
            tech.findViewById(R.id.activityTechInfoFontTest).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            find(dialogView(dialog), EditText.class, 0).setText(code);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(tech).getNextStartedActivity();
            if (code.equals(TechInfoActivity.getBuildInfo()))
                assertEquals(FontTestActivity.class.getName(), started.getComponent().getClassName());
            else
                assertNull(code, started);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontTestsChangeFontSizeSpacingKeepThemAndOpenViewers() {
        // The controller is kept so the screen can be destroyed later, which stores size, spacing
        // and font name in PreferenceStore's fonttests section.
        ActivityController<FontTestActivity> c = Robolectric.buildActivity(FontTestActivity.class).setup();
        FontTestActivity fta = c.get();
        EditText size = fta.findViewById(R.id.activityFontTestFontSizeValue);
        EditText spacing = fta.findViewById(R.id.activityFontTestLineSpacingValue);

        fta.findViewById(R.id.activityFontTestSetFontBtn).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView fonts = chooser.getListView();
        String font = (String) fonts.getAdapter().getItem(0);
        // Picking the first font in the chooser shows that font's name as the current one.
        shadowOf(fonts).performItemClick(0);
        assertEquals(font, ((TextView) fta.findViewById(R.id.activityFontTestCurrFontName)).getText().toString());

        size.setText("20");
        // From 20, the + button adds 1 and the field shows the float form 21.0; text that isn't a
        // number or is below 1, such as abc or -3, is replaced at once by 1.0.
        fta.findViewById(R.id.activityFontTestIncSizeBtn).performClick();
        assertEquals("21.0", size.getText().toString());
        size.setText("abc");
        assertEquals("1.0", size.getText().toString());
        size.setText("-3");
        assertEquals("1.0", size.getText().toString());
        // A value being typed stays as typed.
        spacing.setText("-");
        assertEquals("-", spacing.getText().toString());
        spacing.setText("2.0");
        fta.findViewById(R.id.activityFontTestIncLineSpacingBtn).performClick();
        // Spacing steps by 0.1f, so 2.0 becomes the float sum 2.0f + 0.1f as String.valueOf prints
        // it, and the expected value is computed the same way instead of written as a literal.
        assertEquals(String.valueOf(2.0f + 0.1f), spacing.getText().toString());

        // The stored size is 1.0, the last value set, because -3 was clamped.
        c.pause().stop().destroy();
        assertEquals("1.0", PreferenceStore.getString("fonttests", "fonttests_spsize", "", true));
        assertEquals(font, PreferenceStore.getString("fonttests", "fonttests_name", "", true));
        // A new FontTestActivity reads the stored size and spacing back into its fields.
        FontTestActivity again = Robolectric.buildActivity(FontTestActivity.class).setup().get();
        assertEquals("1.0", ((EditText) again.findViewById(R.id.activityFontTestFontSizeValue)).getText().toString());
        assertEquals(String.valueOf(2.0f + 0.1f), ((EditText) again.findViewById(R.id.activityFontTestLineSpacingValue)).getText().toString());

        // The INI viewer shows the stored key=value lines, including the size just saved; the
        // database viewer's text contains "== ".
        IniContentsActivity ini = clickOpens(again, R.id.activityFontTestINI, IniContentsActivity.class);
        assertTrue(contentText(ini).contains("fonttests_spsize=1.0"));
        AndroidDatabaseManager db = clickOpens(again, R.id.activityFontTestShowDB, AndroidDatabaseManager.class);
        assertTrue(contentText(db).contains("== "));

        // Clearing the database only asks first: the dialog shows its question and nothing is
        // answered here.
        again.findViewById(R.id.activityFontTestClearDB).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("Удалить все данные из базы данных?", ((TextView) dialogView(ask).findViewById(R.id.globalDialogMsgText)).getText().toString());
    }

    @Test
    public void resourceDemoZoomsByTenPercentDownToItsFloor() {
        VMGDemoActivity vmg = clickOpens(Robolectric.buildActivity(FontTestActivity.class).setup().get(),
                R.id.activityFontTestVMG, VMGDemoActivity.class);
        TextView value = vmg.findViewById(R.id.vmgDemoCurrValue);
        assertTrue(((ListView) vmg.findViewById(R.id.vmgDemoListView)).getAdapter().getCount() > 0);
        // From 100%, one press of + gives 110%; ten presses of − reach 110 − 10 × 10 = 10, and the
        // last two leave it at its 10% floor.
        vmg.findViewById(R.id.vmgDemoBtnInc).performClick();
        assertEquals("110%", value.getText().toString());
        for (int i = 0; i < 12; i++) vmg.findViewById(R.id.vmgDemoBtnDec).performClick();
        assertEquals("10%", value.getText().toString());
    }

    /** The font screen that the settings row of this title opens. */
    private FontAdjustmentActivity openFontScreen(String title) {
        ApplicationSettingsActivity settings = openSettings().get();
        // The settings row is found by its visible title inside the settings layout, so the title
        // must match exactly.
        ContactScreensTest.find(settings.findViewById(R.id.appSettingTotalLayout), title).performClick();
        return Robolectric.buildActivity(FontAdjustmentActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static void type(android.app.Activity a, int fieldId, String value) {
        ((EditText) a.findViewById(fieldId)).setText(value);
    }

    /** sp in px on this screen. */
    private static float px(float sp) {
        // Converts sp to px with the display metrics; under xxhdpi (density 3) at font scale 1, 24
        // sp is 72 px.
        return android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sp,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    /**
     * Signs in, loads the contacts cache and idles, so the contact list has its groups and users.
     */
    private void signInAsAnna() {
        stub.signIn("anna@example.org", "anna-pass");
        contacts.ContactsCache.load();
        stub.idle();
    }

    /**
     * Set by contactList and by the marks test, so the activity the contact list starts can be
     * read from it.
     */
    private ContactsMainMenuActivity main;

    private ExpandableListView contactList() {
        // Starts the main screen through the rule with no intent, then idles so the contact list
        // is filled.
        main = stub.start(ContactsMainMenuActivity.class, null).get();
        stub.idle();
        return main.findViewById(R.id.contactsListView);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void contactFontSizesShowInTheContactList() {
        signInAsAnna();
        FontAdjustmentActivity fonts = openFontScreen("Шрифт контактов");
        // Group and user sizes are typed and save closes the screen; the first group row and its
        // first user then show 24 sp and 12 sp, to within half a pixel.
        type(fonts, R.id.fontAdjustContactGroupSizeValue, "24");
        type(fonts, R.id.fontAdjustContactUserSizeValue, "12");
        fonts.findViewById(R.id.fontAdjustContactSave).performClick();
        assertTrue(fonts.isFinishing());

        ExpandableListView list = contactList();
        View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertEquals(px(24), ((TextView) group.findViewById(R.id.contactListGroupName)).getTextSize(), 0.5f);
        View user = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals(px(12), ((TextView) user.findViewById(R.id.ContactsUserName)).getTextSize(), 0.5f);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void messageFontSizeAndSpacingShowInAConversation() {
        signInAsAnna();
        FontAdjustmentActivity fonts = openFontScreen("Шрифт сообщений");
        type(fonts, R.id.fontAdjustMessagesTextSizeValue, "18");
        // Typing 18 and pressing + gives 19, which the sample text takes on at once, before any
        // save.
        fonts.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        assertEquals(px(19), ((TextView) fonts.findViewById(R.id.fontAdjustMessagesText)).getTextSize(), 0.5f);
        type(fonts, R.id.fontAdjustMessagesLineSpacingSizeValue, "4");
        fonts.findViewById(R.id.fontAdjustMessagesSave).performClick();

        ExpandableListView contacts = contactList();
        // The first group's second user opens OtherUserActivity; its fragment's message list shows
        // the saved size and 4 sp spacing.
        contacts.getExpandableListAdapter().getChildView(0, 1, false, null, contacts).findViewById(R.id.contactListUserInfoLayout).performClick();
        OtherUserActivity page = stub.start(OtherUserActivity.class, shadowOf(main).getNextStartedActivity()).get();
        stub.idle();
        ListView messages = (ListView) ElementPagesTest.find(page.currentFragment().getView(), ListView.class);
        TextView text = messages.getAdapter().getView(0, null, messages).findViewById(R.id.msgText);
        assertEquals(px(19), text.getTextSize(), 0.5f);
        assertEquals(px(4), text.getLineSpacingExtra(), 0.5f);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void marksFontSizeAndSpacingShowInBothMarksViews() {
        // One mark is made for element 10:3 with 1 as the fourth argument, the value the color
        // filter later selects through repeatPosition(1), so both marks views have a row.
        app.favorites.FavoriteChecker.createMark(elements.ElementFactory.create(10, 3, "Альфа"), "купить хлеб", 1, 0, null, "", false, null, null, null);
        FontAdjustmentActivity fonts = openFontScreen("Шрифт пометок");
        type(fonts, R.id.fontAdjustMarksTextSizeValue, "20");
        type(fonts, R.id.fontAdjustMarksLineSpacingSizeValue, "5");
        fonts.findViewById(R.id.fontAdjustMarksSave).performClick();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", ContactsMainMenuActivity.TAB_ALL_MARKS);
        main = stub.start(ContactsMainMenuActivity.class, intent).get();
        stub.idle();
        ExpandableListView grouped = main.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        // In the grouped list the child view is itself the TextView.
        TextView line = (TextView) grouped.getExpandableListAdapter().getChildView(0, 0, false, null, grouped);
        ((Spinner) main.findViewById(R.id.allMarksFragmentColorFilter)).setSelection(app.favorites.FavoriteChecker.repeatPosition(1));
        stub.idle();
        ListView flat = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        TextView row = flat.getAdapter().getView(0, null, flat).findViewById(R.id.oneMarkTextView);
        // The grouped line and the flat row must both show 20 sp text with 5 sp spacing.
        for (TextView mark : new TextView[]{line, row}) {
            assertEquals(px(20), mark.getTextSize(), 0.5f);
            assertEquals(px(5), mark.getLineSpacingExtra(), 0.5f);
        }
    }

    @Test
    public void clearingTheIniKeepsTheServer() throws Exception {
        TechInfoActivity tech = clickOpens(openSettings().get(), R.id.appSettingsTechText, TechInfoActivity.class);
        // The INI is cleared first and the log sent after; the entry still reaches this server and
        // starts with "log:", so the server address survives the clear.
        tech.findViewById(R.id.activityTechInfoClearIni).performClick();
        tech.findViewById(R.id.activityTechInfoSendLog).performClick();
        waitFor(() -> stub.server.list("logs").length() > 0);
        assertTrue(stub.server.list("logs").getJSONObject(0).getString("text").startsWith("log:"));
    }

    @Test
    public void myDataOpensTheSignedInUsersPage() {
        signInAsAnna();
        // My data opens OtherUserActivity with element 2:1 for the signed-in user.
        Intent page = clickOpens(openSettings().get(), R.id.appSettingsMyInformationCaption, OtherUserActivity.class).getIntent();
        assertEquals("2:1", page.getStringExtra("bundle_param_element"));
    }

    @Test
    public void startPageEditorSavesAfterAskingOnBack() throws Exception {
        ActivityEditAdminStartpage editor = clickOpens(openSettings().get(), R.id.appSettingsAppElementSettingsLinkCaption, ActivityEditAdminStartpage.class);
        Spinner apps = editor.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        // The spinner gets its adapter only once the services list has loaded, so the test waits
        // for it before reading the first item.
        waitFor(() -> apps.getAdapter() != null);
        assertEquals("Календарь", apps.getAdapter().getItem(0));
        // With nothing changed, back closes the editor at once.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        editor = clickOpens(openSettings().get(), R.id.appSettingsAppElementSettingsLinkCaption, ActivityEditAdminStartpage.class);
        Spinner apps2 = editor.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        waitFor(() -> apps2.getAdapter() != null);
        ((EditText) editor.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).setText("Отдел продаж");
        // After a name change, back asks instead of closing; clicking the view with id 2 in that
        // dialog saves, and the editor closes only once the server holds the new name.
        editor.onBackPressed();
        assertTrue(!editor.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        dialogView(ask).findViewById(2).performClick();
        ActivityEditAdminStartpage saving = editor;
        waitFor(saving::isFinishing);
        assertEquals("Отдел продаж", stub.server.data.getJSONObject("startpage").getString("name"));
    }

    @Test
    public void startPageEditorStaysOpenWhenTheServiceRefusesTheSave() throws Exception {
        ActivityEditAdminStartpage editor = clickOpens(openSettings().get(), R.id.appSettingsAppElementSettingsLinkCaption, ActivityEditAdminStartpage.class);
        Spinner apps = editor.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        waitFor(() -> apps.getAdapter() != null);
        ((EditText) editor.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).setText("Отдел продаж");
        // With the server stopped the save fails; after a 300 ms wait and a looper drain the
        // editor is still open, and back shows the question again.
        stub.server.stop();
        editor.onBackPressed();
        dialogView(ShadowDialog.getLatestDialog()).findViewById(2).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!editor.isFinishing());
        editor.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void reportLinkOfTheCommonDialogSendsTheErrorToTheService() throws Exception {
        ApplicationSettingsActivity settings = openSettings().get();
        // Shows a ConfirmDialog with title T and message M; its send-logs link posts a log whose
        // text is the screen path followed by the title and message.
        DialogActivity.showDialog(settings, new ConfirmDialog("T", "M", 0), null, true);
        View dialog = dialogView(ShadowDialog.getLatestDialog());
        TextView link = dialog.findViewById(R.id.globalDialogSendLogs);
        link.performClick();
        // one task at a time, so the sending state is seen before the sent one
        for (int i = 0; i < 100 && link.getVisibility() != View.GONE; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // While sending, the link is gone and the image layout shows; waitFor then sees the link
        // back once the send has ended.
        assertEquals(View.GONE, link.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.globalDialogSendLogsImgLay).getVisibility());
        waitFor(() -> link.getVisibility() == View.VISIBLE);
        assertEquals("main:settings>error_dlg:\"T\" -> \"M\"", stub.server.list("logs").getJSONObject(0).getString("text"));
    }

    @Test
    public void chartsListShowsItsHtmlAndOneChartKeepsItsId() {
        Intent list = new Intent(RuntimeEnvironment.getApplication(), ChartsListActivity.class)
                .putExtra("CHARTS_LIST_HTML_TAG", "<b>Продажи</b>");
        ChartsListActivity charts = Robolectric.buildActivity(ChartsListActivity.class, list).setup().get();
        OwnWebView web = charts.findViewById(R.id.activityChartsListWebView);
        // The HTML extra reaches loadDataWithBaseURL unchanged.
        assertEquals("<b>Продажи</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        Intent one = new Intent(RuntimeEnvironment.getApplication(), OneChartActivity.class).putExtra("CHART_ID_TAG", 7);
        Bundle saved = new Bundle();
        // saveInstanceState writes the chart id from the intent into the bundle under the same
        // key, 7 here.
        Robolectric.buildActivity(OneChartActivity.class, one).setup().saveInstanceState(saved);
        assertEquals(7, saved.getInt("CHART_ID_TAG"));
    }
}
