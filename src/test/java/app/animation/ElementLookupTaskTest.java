/*
 * Runs ElementLookupTask against the rule's server for a path postfix and checks both ways the
 * result is delivered. With a listener, the listener receives an error string and the resolved
 * element. Without a listener, the task itself starts the element's page or shows a toast. lookUp
 * stores the listener's arguments in fields and idles, so the assertions see the finished result.
 */
package app.animation;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import contacts.ContactItem;
import elements.ElementFactory;
import ru.talvovan.app_288000005793.BaseActivity;
import stubs.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ElementLookupTaskTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
    private String error;
    private ContactItem element;

    private void lookUp(String postfix) {
        new ElementLookupTask(activity, postfix, (err, el) -> {
            error = err;
            element = el;
            return true;
        }).execute();
        // execute() only starts the task; idling lets the request and the listener finish before
        // the tests read the fields.
        stub.idle();
    }

    @Test
    public void knownPostfixGivesTheListenerTheElementOfTheReturnedId() {
        lookUp("el/boris");   // seed: kind 2, id 2
        // A success reports an empty error string, not null.
        assertEquals("", error);
        // assertSame requires the factory to return the very same instance for this kind and id,
        // not just an equal one.
        assertSame(ElementFactory.create(2, 2), element);
    }

    @Test
    public void unknownPostfixGivesTheListenerTheServersError() {
        lookUp("el/nobody");
        assertEquals("Элемент не найден: el/nobody", error);
        assertNull(element);
    }

    @Test
    public void withNoBaseUrlNoRequestIsMade() {
        // With an empty base URL, the task stops before making any request and reports its own
        // error text.
        SettingsStore.setBaseUrl("");
        lookUp("el/anna");
        assertEquals("no base url in DB", error);
        assertNull(element);
    }

    @Test
    public void withoutListenerAKnownPostfixOpensTheElement() {
        new ElementLookupTask(activity, "el/anna").execute();
        stub.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.talvovan.app_288000005793.OtherUserActivity", started.getComponent().getClassName());
        assertEquals("2:1", started.getStringExtra("bundle_param_element"));
    }

    @Test
    public void withoutListenerAnUnknownPostfixShowsAToast() {
        new ElementLookupTask(activity, "el/nobody").execute();
        stub.idle();
        assertEquals("Не удалось определить элемент", ShadowToast.getTextOfLatestToast());
    }
}
