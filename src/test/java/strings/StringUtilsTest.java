package strings;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void theReaderSplitsANotificationTagAtItsDelimiters() {
        // The tag form MarksListController.hasMatchingNotification reads.
        StringUtils.DelimitedReader r = new StringUtils.DelimitedReader("minitel=2:15,objid=mark=4:9,objtype=mark");
        assertEquals("", r.readUntil("minitel="));
        assertEquals("2:15", r.readUntil(",objid="));
        assertEquals("mark=4:9", r.readUntil(",objtype="));
        assertEquals("mark", r.readRest());
        assertTrue(r.atEnd());
        // UserMenuListener: "userId;groupId", a missing part gives the default.
        StringUtils.DelimitedReader ids = new StringUtils.DelimitedReader("42");
        assertEquals(42, ids.nextInt(";", -1));
        assertEquals(-1, ids.nextInt(";", -1));
    }

    @Test
    public void pageHistoriesSurviveSaving() {
        Stack<Integer> pages = new Stack<>();
        pages.addAll(Arrays.asList(3, 0, 2));
        assertEquals(pages, StringUtils.decodeHistory(StringUtils.encodeHistory(pages)));
        Stack<String> urls = new Stack<>();
        urls.addAll(Arrays.asList("http://h/a;b", "http://h/c?x=1"));
        assertEquals(urls, StringUtils.parseHistory(StringUtils.joinHistory(urls)));
    }

    @Test
    public void markupBecomesStyledTextAndImageLinks() {
        ArrayList<String> images = new ArrayList<>();
        Spanned s = (Spanned) StringUtils.parseMarkup("[b]Hi[/b] see [url=http://h/p]page[/url][img]http://h/i.png[/img]",
                14f, null, 0, 0, images, null, -1, null, true);
        assertEquals("Hi see page", s.toString());
        assertEquals(0, s.getSpanStart(s.getSpans(0, s.length(), StyleSpan.class)[0]));
        URLSpan link = s.getSpans(0, s.length(), URLSpan.class)[0];
        assertEquals("http://h/p", link.getURL());
        assertEquals("page", s.subSequence(s.getSpanStart(link), s.getSpanEnd(link)).toString());
        assertEquals(Arrays.asList("http://h/i.png"), images);
    }
}
