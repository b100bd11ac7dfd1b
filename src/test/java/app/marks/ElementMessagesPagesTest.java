/*
 * Tests that attach OtherUserMessagesFragment or OneElementMessagesFragment straight to a bare
 * BaseActivity, with a "bundle_param_element" argument, then check their views and the editor
 * intents they start. show builds a new host for each call and keeps it in host, so started
 * activities can be read from its shadow. It commits the page synchronously and idles the main
 * looper before returning the page's view. The first test seeds an attention mark with
 * AttentionOnController.submit; the others start with nothing stored, which is what makes their
 * empty captions show.
 */
package app.marks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.animation.AttentionOnController;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.OneAttOnActivity;
import ru.talvovan.app_288000005793.OneReminderActivity;
import ru.talvovan.app_288000005793.R;

/** The pages of an element or user page that this area fills: a user's reminders and mark, an element's messages. */
@RunWith(RobolectricTestRunner.class)
public class ElementMessagesPagesTest {

    /**
     * Replaced by each show call; the intent checks read the activities started from it.
     */
    private BaseActivity host;

    /** Adds the page to a screen the way the element pages do: "bundle_param_element" = "<kind>:<id>". */
    private View show(Fragment page, String element) {
        host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("bundle_param_element", element);
        page.setArguments(args);
        // commitNow attaches the page before returning and the idle lets its posted work run, so
        // getView returns the filled view.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page, "page").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return page.getView();
    }

    @Test
    public void userRemindersPageShowsTheMarkItsHistoryAndOpensTheEditors() {
        // the mark as the attention-mark editor stores it
        new AttentionOnController(null).submit(37, 2, 3, "Call back", true);
        // Key "2:2" is kind 2, id 2, the object of the mark submitted above; the editor intent is
        // later expected to carry its subtype 37 and object id 2.
        View v = show(new OtherUserMessagesFragment(), "2:2");

        assertEquals("Call back", ((TextView) v.findViewById(R.id.otherUserRemindersAttentionOnText)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.otherUserRemindersAttentionOnImg).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.otherUserReminderLayoutCaptionDefText).getVisibility());
        ListView history = (ListView) v.findViewById(R.id.otherUserRemindersHistoryListView);
        // Submitting the mark leaves exactly one history entry, labelled "Установлен флаг".
        assertEquals(1, history.getAdapter().getCount());
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("Установлен флаг", ((TextView) row.findViewById(R.id.historyItemText)).getText().toString());

        // Clicking the mark caption opens OneAttOnActivity for that mark; clicking the reminder
        // caption opens OneReminderActivity with objectCatID 2, the kind from the key.
        v.findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
        Intent att = shadowOf(host).getNextStartedActivity();
        assertEquals(OneAttOnActivity.class.getName(), att.getComponent().getClassName());
        assertEquals(37, att.getIntExtra("oosubtype", 0));
        assertEquals(2, att.getIntExtra("objectID", 0));
        v.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        Intent rem = shadowOf(host).getNextStartedActivity();
        assertEquals(OneReminderActivity.class.getName(), rem.getComponent().getClassName());
        assertEquals(2, rem.getIntExtra("objectCatID", 0));
    }

    @Test
    public void aPageOfAnotherKindThanAUserShowsNoMark() {
        // Kind 9 is not a user, so the mark area shows its create prompt and the history block is
        // gone.
        View v = show(new OtherUserMessagesFragment(), "9:2");
        assertEquals("Создать пометку", ((TextView) v.findViewById(R.id.otherUserRemindersAttentionOnText)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.otherUserRemindersHistoryLayout).getVisibility());
    }

    @Test
    public void elementMessagesPageOpensBlankWithItsCaptionHidden() {
        OneElementMessagesFragment page = new OneElementMessagesFragment();
        View v = show(page, "5:7");
        // The screen name is the element key followed by "=messages".
        assertEquals("5:7=messages", page.getScreenName());
        TextView caption = (TextView) v.findViewById(R.id.oneElementNoMessagesCaptionView);
        assertEquals("Сообщения недоступны", caption.getText().toString());
        // The caption text is set, but its layout stays hidden, as does the live status block,
        // while no messages have loaded.
        assertEquals(View.GONE, v.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.oneElementMessagesLiveStatusLayout).getVisibility());
        // describe ends with the element key the page was given.
        assertTrue(page.describe().endsWith("element=5:7"));
    }
}
