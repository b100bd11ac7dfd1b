package app.adapters;

import forum.ForumItems;

/**
 * A row of the add-a-service lists: a service (its entry), its logo and the name of what it
 * belongs to; or the "more" row of a search (no entry; isMore, with the next page's offset).
 */
public class ServiceItem {
    private final ForumItems.AppEntry entry;
    final String logo;
    final String parentName;

    public boolean isMore = false;
    public int offset = 0;

    public ServiceItem(ForumItems.AppEntry entry, String logo, String parentName) {
        this.entry = entry;
        this.logo = logo;
        this.parentName = parentName;
    }

    public ForumItems.AppEntry getEntry() {
        return entry;
    }
}
