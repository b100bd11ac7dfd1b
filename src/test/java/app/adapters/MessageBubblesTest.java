/*
 * Binds single conversation messages through MessageListAdapter and single forum posts through
 * ForumMessageAdapter in a Robolectric activity, then inspects the returned row views. The checks
 * cover message text, attached-file entries, the quote panel, tappable links, the ten-line
 * collapse, and a post's sender, text and repost row. bind wraps one message in a one-item list,
 * so getView(0) always renders the message under test.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import contacts.ContactItem;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.FixedLineNumberLayout;

/** Message bubbles of a conversation and posts of a forum, as the pages that list them bind them. */
@RunWith(RobolectricTestRunner.class)
public class MessageBubblesTest {

    /**
     * setup() takes the activity through create, start and resume, so views inflated against it
     * behave as they would on screen.
     */
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    private View bind(MessageItem msg) {
        ArrayList<MessageItem> list = new ArrayList<MessageItem>();
        list.add(msg);
        ListView lv = new ListView(activity);
        MessageListAdapter adapter = new MessageListAdapter(activity, lv, list, new Logger.ElementPosition.HighlightSet(),
                null, null, null, 1, null, null, null, null);
        // viewportWidth is set to a fixed value before getView, so every bind lays the bubble out
        // for the same width.
        adapter.viewportWidth = 1080;
        return adapter.getView(0, null, lv);
    }

    @Test
    public void bubbleShowsTextAttachedFilesAndQuote() {
        // The body carries a files_json block after the text. The first file has a name, URL and
        // size, and the second has an empty name; only one entry is rendered, so the file with an
        // empty name is left out.
        View v = bind(new MessageItem(1, 2, 2, 1700000000L,
                "hi[files_json]{\"files\":[{\"file_name\":\"a.pdf\",\"file_url\":\"/f/1\",\"file_size\":2048},"
                        + "{\"file_name\":\"\",\"file_url\":\"/f/2\"}]}[/files_json]", false));
        // Only the start of the shown text is checked, because whatever follows the visible words
        // is not fixed by this test.
        assertTrue(((TextView) v.findViewById(R.id.msgText)).getText().toString().startsWith("hi"));
        FixedLineNumberLayout files = (FixedLineNumberLayout) v.findViewById(R.id.messageFileAttachmentsPanel);
        assertEquals(1, files.getChildCount());
        assertEquals("a.pdf", ((TextView) files.getChildAt(0).findViewById(R.id.fileAttachmentInListFileNameText)).getText().toString());

        // A leading quote block with a msgid goes into the quote panel, and the text after it
        // becomes the body.
        View q = bind(new MessageItem(1, 2, 2, 1700000000L, "[quote msgid=1:2]Q[/quote]x", false));
        assertEquals(View.VISIBLE, q.findViewById(R.id.messageContentQuoteView).getVisibility());
        assertEquals("Q", ((TextView) q.findViewById(R.id.messageContentQuoteTextValue)).getText().toString());
        assertTrue(((TextView) q.findViewById(R.id.msgText)).getText().toString().startsWith("x"));
        // A quote that names its sender but not its message shows without a link to it.
        q = bind(new MessageItem(1, 2, 2, 1700000000L, "[quote sender=1:2]Q[/quote]x", false));
        assertEquals("Q", ((TextView) q.findViewById(R.id.messageContentQuoteTextValue)).getText().toString());
    }

    @Test
    public void aTappedLinkOpensIt() {
        TextView body = (TextView) bind(new MessageItem(1, 2, 2, 1700000000L, "[url]www.example.org[/url] and more", false)).findViewById(R.id.msgText);
        // The TextView is given a real size and layout so that its text layout exists and a touch
        // point can be mapped to the link span.
        body.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        body.layout(0, 0, 800, body.getMeasuredHeight());
        // A point two pixels inside the padding falls on the first characters, which belong to the
        // link.
        float x = body.getTotalPaddingLeft() + 2, y = body.getTotalPaddingTop() + 2;
        body.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        body.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("http://www.example.org", org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLongMessageIsCollapsedToTenLinesAndExpandsOnTap() {
        StringBuilder text = new StringBuilder();
        // Twenty lines, which is more than the ten that the collapsed body shows, so the more
        // button appears.
        for (int i = 1; i <= 20; i++) text.append("line ").append(i).append("\n");
        MessageItem msg = new MessageItem(1, 2, 2, 1700000000L, text.toString(), false);
        View v = bind(msg);
        TextView body = (TextView) v.findViewById(R.id.msgText);
        assertEquals(10, body.getMaxLines());
        View more = v.findViewById(R.id.messageMoreImgLayout);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The tap sets expanded on the MessageItem itself and removes the line limit from the
        // body.
        assertTrue(msg.expanded);
        assertEquals(Integer.MAX_VALUE, body.getMaxLines());
    }

    @Test
    public void forumPostShowsSenderTextAndRepost() {
        ContactItem anna = ElementFactory.create(1, 2, "Анна Петрова");
        ForumMessage post = new ForumMessage(30, 1, anna, 1700000000L, "Добро пожаловать", "Первое сообщение канала");
        // avatarIndex and repost are set as fields after construction; a non-null repost makes the
        // reposter row visible.
        post.avatarIndex = 0;
        post.repost = new ForumMessage.Repost(ElementFactory.create(2, 2, "Борис Иванов"), (byte) 1, null, null);
        ArrayList<ForumMessage> posts = new ArrayList<ForumMessage>();
        posts.add(post);
        ListView lv = new ListView(activity);
        ForumMessageAdapter adapter = new ForumMessageAdapter(activity, posts, null, null, null, null, null, null, null, null,
                new Logger.ElementPosition.HighlightSet(), new java.util.HashMap<Logger.ElementPosition, Logger.ElementPosition.HighlightSet>(),
                null, null, null, null, null);
        View v = adapter.getView(0, null, lv);
        assertEquals("Анна Петрова", ((TextView) v.findViewById(R.id.oneForumMsgContentSenderName)).getText().toString());
        assertTrue(((TextView) v.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString().contains("Первое сообщение канала"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.oneForumMsgReposterLayout).getVisibility());
        // Asking for a position past the single post returns null instead of throwing.
        assertNull(adapter.getItem(5));
    }
}
