/*
 * Robolectric tests for in-app and web registration, creating a community and continuing from its
 * done screen, and posting a material to a channel. Each flow starts from the main screen's menu,
 * and later screens are built from the intent the previous click queued. After a click or spinner
 * change, `click` and `select` idle the rule so server replies land before assertions. Results are
 * checked both on screen and in the records the rule's server keeps (users, communities,
 * materials). `createCommunity` builds the same finished community for the three tests that carry
 * on from its done screen.
 */
package ru.talvovan.app_288000005793;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import app.core.Session;
import ru.talvovan.app_288000005793.utils.CameraUtils;
import stubs.StubServerRule;

/** The registration and community jobs, each from where the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationCommunitiesTest {

    /**
     * JUnit makes a new test object per test method, so each test starts with its own server data
     * and session.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** The screen the main screen's menu item starts, created and shown. */
    private static <T extends Activity> T fromMenu(int itemId, Class<T> cls) {
        // Builds the main screen directly, not through the rule. The next started intent is used
        // without checking its target; `cls` only sets which activity is built and returned.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(itemId);
        return Robolectric.buildActivity(cls, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The screen a click on the view starts. */
    private static Intent clickStarts(Activity from, int viewId, String screen) {
        // `getShortClassName` drops the package prefix, so callers pass names with a leading dot
        // such as ".OneElementActivity".
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen, intent.getComponent().getShortClassName());
        return intent;
    }

    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idling after every click lets the reply to any request the click started be handled before
     * the caller asserts.
     */
    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        stub.idle();
    }

    /**
     * Selects every position whose item equals `name`, so with duplicates the last one wins. The
     * idle runs the selection listener and any list load it starts, and the final assert fails
     * when `name` is absent.
     */
    private void select(Activity a, int spinnerId, String name) {
        Spinner s = a.findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            if (name.equals(s.getItemAtPosition(i))) s.setSelection(i);
        }
        stub.idle();
        assertEquals(name, s.getSelectedItem());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void knownEmailShowsAlreadyRegisteredAndLogsIn() {
        RegisterUserActivity reg = fromMenu(R.id.main_menu_registration, RegisterUserActivity.class);
        // An empty email is rejected locally with a toast before any request.
        click(reg, R.id.registrationEmailNextBtn);
        assertEquals("Необходимо ввести email", ShadowToast.getTextOfLatestToast());

        // The surrounding spaces are removed before use: the address is still recognized as
        // registered and the login set below has no spaces.
        type(reg, R.id.registrationEmailEditText, " boris@example.org ");
        click(reg, R.id.registrationEmailNextBtn);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.registrationEmailSecondStepLayout).getVisibility());
        assertTrue(text(reg, R.id.registrationEmailSecondStepText).startsWith("Пользователь с таким E-mail уже зарегистрирован"));

        // The enter button on the second step signs in with that account and closes registration
        // with `RESULT_OK`.
        click(reg, R.id.registrationEmailSecondStepBtnEnter);
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals("boris@example.org", Session.getLogin());
    }

    @Test
    public void newEmailRegistersWithAddressFromTheServerLists() throws Exception {
        RegisterUserActivity reg = fromMenu(R.id.main_menu_registration, RegisterUserActivity.class);
        type(reg, R.id.registrationEmailEditText, "new.user@example.org");
        click(reg, R.id.registrationEmailNextBtn);
        // An unknown address opens the full form with the email carried over.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.registrationScrollView).getVisibility());
        assertEquals("new.user@example.org", text(reg, R.id.registrationEmailValue));

        // Россия is preselected: its regions come from the server, a region's provinces, then cities
        assertEquals("7", text(reg, R.id.registrationPhoneCountryCodeValue));
        select(reg, R.id.registrationRegionSpinner, "Московская область");
        select(reg, R.id.registrationProvinceSpinner, "Истринский район");
        select(reg, R.id.registrationCitySpinner, "Истра");

        type(reg, R.id.registrationPasswordlValue, "secret-pass1");
        type(reg, R.id.registrationRepeatPasswordValue, "secret-pass2");
        type(reg, R.id.registrationFirstNameValue, "Ирина");
        type(reg, R.id.registrationLastNameValue, "Зайцева");
        type(reg, R.id.registrationBirthdayValue, "05.03.90");
        // The confidentiality checkbox is checked before sending, so nothing reaches the server
        // until it is ticked.
        click(reg, R.id.registrationBtn);
        assertEquals("Необходимо принять условия конфиденциальности!", ShadowToast.getTextOfLatestToast());

        ((CheckBox) reg.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        // The mismatched passwords are sent anyway; the server's error is placed under the
        // repeat-password field and its container shown, while the email error container stays
        // hidden.
        click(reg, R.id.registrationBtn);
        // the server's error shows under its field
        assertEquals("Пароли не совпадают", text(reg, R.id.registrationWrongPasswordRepeatText));
        assertEquals(View.VISIBLE, ((View) reg.findViewById(R.id.registrationWrongPasswordRepeatText).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) reg.findViewById(R.id.registrationWrongEmailText).getParent()).getVisibility());

        type(reg, R.id.registrationRepeatPasswordValue, "secret-pass1");
        click(reg, R.id.registrationBtn);
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // The stored user holds the ids the server's lists give for the chosen names, not the
        // display texts.
        JSONObject user = stub.server.find("users", "login", "new.user@example.org");
        assertEquals("secret-pass1", user.getString("pwd"));
        assertEquals("2", user.getString("country"));
        assertEquals("50", user.getString("region"));
        assertEquals("90003", user.getString("city"));
        assertEquals("new.user@example.org", Session.getLogin());
    }

    /** A form post to the stand-in, as the web page's script sends it; the reply text. */
    private String postForm(String path, String form) throws Exception {
        // `setDoOutput(true)` makes the connection send the body as a POST; the reply is read in
        // full and returned as text for the bridge call.
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(stub.server.getBaseUrl() + path).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        return strings.StringUtils.readStream(conn.getInputStream());
    }

    @Test
    public void webRegistrationStoresTheAccountThePageHandsOver() throws Exception {
        WebRegisterUserActivity web = fromMenu(R.id.main_menu_web_registration, WebRegisterUserActivity.class);
        android.webkit.WebView page = web.findViewById(R.id.webAppUrlWebView);
        // Opening the screen loads the registration page from the server's "reg/web" path.
        assertEquals(stub.server.getBaseUrl() + "reg/web", shadowOf(page).getLastLoadedUrl());
        // the page's script hands the app the reply to its form (window.AndroidApp.postMessage)
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidApp");
        // `getMethod` finds the bridge's public method; `setAccessible` allows the call even when
        // the bridge's class itself is not public.
        java.lang.reflect.Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);

        // A short password and empty names give a reply the app does not accept, so the screen
        // stays open.
        postMessage.invoke(bridge, postForm("reg/web/submit", "email=boris%40example.org&pwd=short&name=&familia="));
        stub.idle();
        assertTrue(!web.isFinishing());

        // A valid form's reply carries the new account; the app signs in with it and closes with
        // `RESULT_OK`.
        postMessage.invoke(bridge, postForm("reg/web/submit", "email=olga%40example.org&pwd=olga-pass1&name=Ольга&familia=Ким"));
        stub.idle();
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals("olga@example.org", Session.getLogin());
        assertEquals("olga-pass1", stub.server.find("users", "login", "olga@example.org").getString("pwd"));
    }

    /** A community made from the main screen's menu: new type, closed, logo from the gallery. */
    private CreateTalvovanCommunityActivity createCommunity() throws Exception {
        stub.signIn("anna@example.org", "anna-pass");
        CreateTalvovanCommunityActivity create = fromMenu(R.id.main_menu_create_community, CreateTalvovanCommunityActivity.class);
        // Choosing the new-community type reveals the form; the closed checkbox then checks the
        // confirmation radio by itself.
        click(create, R.id.talvovanCreateCommnunityNewTypeText);
        assertEquals(View.VISIBLE, create.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility());
        type(create, R.id.talvovanCreateCommunityNameEditText, "Клуб садоводов");
        ((CheckBox) create.findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox)).setChecked(true);
        assertTrue(((RadioButton) create.findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation)).isChecked());

        // a camera picture (written where the camera was told to), dropped again
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", CameraUtils.createCaptureFile(5556));
        create.onActivityResult(5556, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, create.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());
        // Deleting the preview hides it, so the gallery PNG below is the only logo that gets
        // uploaded.
        click(create, R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        assertEquals(View.GONE, create.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());

        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Request code 50 is the gallery path: the picture arrives as a file URI in the result's
        // data.
        create.onActivityResult(50, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(View.VISIBLE, create.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());

        // OK sends the community to the server and switches to the done screen.
        click(create, R.id.talvovanCreateCommunityOkText);
        assertEquals(View.VISIBLE, create.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView).getVisibility());
        return create;
    }

    @Test
    public void createCommunityShowsItsLinkThenOpensIt() throws Exception {
        CreateTalvovanCommunityActivity create = createCommunity();
        JSONObject community = stub.server.find("communities", "title", "Клуб садоводов");
        // The server record is closed and has a nonzero photo size, so the PNG logo was uploaded;
        // the shown link ends with "community" plus the new id.
        assertTrue(community.getBoolean("closed"));
        assertTrue(community.getInt("photo_size") > 0);
        assertTrue(text(create, R.id.bizonbizonCreateCommunityDoneUrlText).contains("portal.example/community" + community.getInt("id")));

        // The end button opens the community's page with element "4:<id>" and finishes the
        // creation screen.
        Intent open = clickStarts(create, R.id.bizonbizonCreateCommunityDoneBtnEnd, ".OneElementActivity");
        assertEquals("4:" + community.getInt("id"), open.getStringExtra("bundle_param_element"));
        assertTrue(create.isFinishing());
        OneElementActivity page = Robolectric.buildActivity(OneElementActivity.class, open).setup().get();
        stub.idle();
        // The community's page shows its title next to its type, read through the text helper in
        // `ElementPagesTest`.
        assertTrue(ElementPagesTest.texts(page.getWindow().getDecorView()).contains("Клуб садоводов|Сообщество"));
    }

    @Test
    public void aDivisionsParentListOffersOrganisationsOnly() {
        stub.signIn("anna@example.org", "anna-pass");
        CreateTalvovanCommunityActivity create = fromMenu(R.id.main_menu_create_community, CreateTalvovanCommunityActivity.class);
        // Choosing the in-organisation type fills the parent spinner from the signed-in user's
        // contacts.
        click(create, R.id.talvovanCreateCommnunityInOrgTypeText);
        Spinner parents = create.findViewById(R.id.talvovanCreateCommunityParentSpinner);
        // the organisation Анна's group "Партнёры" belongs to, not the group "Прочие контакты"
        assertEquals(1, parents.getCount());
        assertEquals("Ромашка", ((contacts.ContactItem) parents.getItemAtPosition(0)).getName());
        assertEquals(50, create.getParentId());
    }

    @Test
    public void renameCommunityReturnsTheNewNameOrShowsTheServersError() throws Exception {
        CreateTalvovanCommunityActivity create = createCommunity();
        // A community with "taken-name" already on the server makes the first rename attempt fail.
        stub.server.list("communities").put(new JSONObject().put("id", 5).put("owner", 2).put("minitel", "taken-name"));
        Intent intent = clickStarts(create, R.id.bizonbizonCreateCommunityDoneBtnNameChange, ".ChangeTalvovanCommunityNameActivity");
        ChangeTalvovanCommunityNameActivity rename = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, intent).setup().get();

        type(rename, R.id.talvovanChangeCommunityNameEditText, "taken-name");
        click(rename, R.id.talvovanChangeCommunityNameBtnChange);
        // The server's error replaces the button's label instead of appearing as a toast.
        assertEquals("Уникальное имя уже занято", text(rename, R.id.talvovanChangeCommunityNameBtnChange));

        type(rename, R.id.talvovanChangeCommunityNameEditText, "garden-club");
        click(rename, R.id.talvovanChangeCommunityNameBtnChange);
        assertEquals("Имя сообщества успешно изменено!", ShadowToast.getTextOfLatestToast());
        // Back returns the new name in the result under "new_community_name".
        rename.onBackPressed();
        Intent result = shadowOf(rename).getResultIntent();
        assertEquals("garden-club", result.getStringExtra("new_community_name"));

        // Request code 51 routes the rename result to the done screen, whose link switches to the
        // new name.
        create.onActivityResult(51, shadowOf(rename).getResultCode(), result);
        assertTrue(text(create, R.id.bizonbizonCreateCommunityDoneUrlText).contains("portal.example/garden-club"));
    }

    @Test
    public void inviteUsersMarksEachSentOrFailed() throws Exception {
        CreateTalvovanCommunityActivity create = createCommunity();
        Intent intent = clickStarts(create, R.id.bizonbizonCreateCommunityDoneBtnInvite, ".InviteUsersToTalvovanCommunityActivity");
        InviteUsersToTalvovanCommunityActivity invite = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
        // An address, a plain id "3" and an unknown address are added in turn; the send marks each
        // row by whether that user was invited.
        for (String user : new String[]{"boris@example.org", "3", "nobody@example.org"}) {
            type(invite, R.id.talvovanInviteUsersUserInfo, user);
            click(invite, R.id.talvovanInviteUsersBtnAdd);
        }
        click(invite, R.id.talvovanInviteUsersBtnSend);

        ListView list = invite.findViewById(R.id.talvovanInviteUsersListView);
        String[] marks = new String[3];
        for (int i = 0; i < 3; i++) {
            // Child 1 of each row view holds the sent or not-sent mark.
            marks[i] = ((TextView) ((android.view.ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(1)).getText().toString();
        }
        assertEquals("отправлено", marks[0]);
        assertEquals("отправлено", marks[1]);
        assertEquals("не отправлено", marks[2]);
        // The address resolved to id 2 and "3" was taken as an id, while the unknown address was
        // not invited.
        assertEquals("[2,3]", stub.server.find("communities", "title", "Клуб садоводов").getJSONArray("invited").toString());
    }

    @Test
    public void addMaterialToAChannelPostsItToTheServer() throws Exception {
        stub.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // The menu click fetches the user's channels; idling lets the reply fill the dialog before
        // it is read.
        shadowOf(main).clickMenuItem(R.id.main_menu_add_material);
        stub.idle();
        AlertDialog channels = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Новости компании", channels.getListView().getAdapter().getItem(0));
        channels.getListView().performItemClick(null, 0, 0);
        // Picking the first channel starts the material form with that channel's intent.
        AddTalvovanMaterialActivity form = Robolectric.buildActivity(AddTalvovanMaterialActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ((RadioButton) form.findViewById(R.id.activityAddTalvovanMaterialTypeArticle)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox)).setChecked(true);
        type(form, R.id.activityAddTalvovanMaterialTitleEditText, "Итоги квартала");
        type(form, R.id.activityAddTalvovanMaterialMessageEditText, "Продажи выросли.");
        click(form, R.id.activityAddTalvovanMaterialAddBtnLayout);

        assertEquals("Материал добавлен", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        JSONObject material = stub.server.list("materials").getJSONObject(0);
        // Category 9 and element 30 are the picked channel's ids; the ticked top-option checkbox
        // is stored as "1".
        assertEquals("9", material.getString("cat_id"));
        assertEquals("30", material.getString("el_id"));
        assertEquals("article", material.getString("type"));
        assertEquals("Итоги квартала", material.getString("title"));
        assertEquals("1", material.getString("on_top"));
        assertEquals(1, material.getInt("author_id"));
    }
}
