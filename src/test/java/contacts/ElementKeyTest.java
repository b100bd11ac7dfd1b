package contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import elements.ElementFactory;
import logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The element key "<category>:<id>" of "bundle_param_element" and its readers. */
@RunWith(RobolectricTestRunner.class)
public class ElementKeyTest {

    @Test
    public void aKeyReadsBackAsTheElementItWasMadeOf() {
        ContactItem user = ElementFactory.create(15, 2);
        String key = ContactItem.toKey(user);
        assertEquals("2:15", key);
        Logger.ElementPosition pos = ContactItem.parsePosition(key);
        assertEquals(2, pos.type);
        assertEquals(15, pos.id);
        // ElementTabsController reads the same key as kind (category) and type (id in it).
        Logger.ElementIds ids = ContactItem.parsePosition(key);
        assertSame(user, ElementFactory.create(ids.type, ids.kind));
        ContactItem.CountPair pair = ContactItem.parseKey(key);
        assertTrue(ContactItem.isValid(pair));
        assertSame(user, ElementFactory.create(pair.id, pair.type));
    }

    @Test
    public void aMissingOrBrokenKeyIsInvalid() {
        assertFalse(ContactItem.isValid(ContactItem.parseKey(null)));
        assertFalse(ContactItem.isValid(ContactItem.parseKey("2;15")));
        assertEquals(-1, ContactItem.parsePosition("x:15").id);
    }

    @Test
    public void aMessagePositionTravelsAsTextAndBack() {
        // MarkEditView puts position.toString() under "msg_to_scroll_to_on_start";
        // ElementTabsController reads it with parseCountPair.
        ContactItem.MessageIds ids = ContactItem.parseCountPair(new Logger.ElementPosition(3, 41).toString());
        assertEquals(3, ids.serId);
        assertEquals(41, ids.numId);
    }
}
