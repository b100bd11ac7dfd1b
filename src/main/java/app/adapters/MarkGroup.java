package app.adapters;

import java.util.ArrayList;
import java.util.Comparator;

import contacts.ContactItem;

/** The marks of one element in the grouped list; its header is the element. */
public class MarkGroup {

    public final int groupId;
    public final ArrayList<MarkItem> marks = new ArrayList<>();

    public MarkGroup(int groupId) {
        this.groupId = groupId;
    }

    public void add(MarkItem mark) {
        marks.add(mark);
    }

    public ContactItem getContact() {
        return marks.isEmpty() ? null : marks.get(0).contact;
    }

    /** Orders by element, then the newest change first. */
    public static class GroupComparator implements Comparator<MarkItem> {
        @Override
        public int compare(MarkItem a, MarkItem b) {
            if (a.groupId != b.groupId) return Integer.compare(a.groupId, b.groupId);
            return Integer.compare(b.dateModify, a.dateModify);
        }
    }
}
