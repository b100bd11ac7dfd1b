package forum;

import java.util.ArrayList;
import java.util.HashSet;

import app.animation.ServiceRequests;
import contacts.ContactItem;
import elements.ElementFactory;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * The services (applications) the user has added, as the server lists them: kept here once the
 * list has come (ServiceRequests.loadServices); the first read starts that load.
 */
public class ForumItems {

    /** A service's own action, run instead of opening its web page. */
    public interface AppAction {
        void run(BaseActivity activity);
    }

    /** One service: the element (owner type : element id) it belongs to, and how it opens. */
    public static class AppEntry {
        public String title;
        public String description;
        public String startUrl;
        public String ownUrls;
        public int elementId;
        public int ownerId;
        public int priority;
        public int order;
        public AppAction action;
        public ContactItem contact;

        public AppEntry(String title, String description, String startUrl, String ownUrls, int elementId, int ownerId, AppAction action) {
            this.title = title;
            this.description = description;
            this.startUrl = startUrl;
            this.ownUrls = ownUrls;
            this.elementId = elementId;
            this.ownerId = ownerId;
            this.action = action;
        }

        public String getName() {
            return title != null ? title : "";
        }

        @Override
        public String toString() {
            return String.format("AppEntry[%d:%d %s p=%d o=%d]", ownerId, elementId, title, priority, order);
        }
    }

    private static final HashSet<Object> apps = new HashSet<Object>();
    private static String appsState = "";
    private static boolean loading = false;

    /**
     * The services as the server listed them last (empty before); each call also asks the server
     * for the list again (unless it is being asked for already).
     */
    public static HashSet<Object> getApps() {
        synchronized (apps) {
            if (!loading) {
                loading = true;
                ServiceRequests.loadServices();
            }
            return new HashSet<Object>(apps);
        }
    }

    /** The services among the listed items. */
    public static HashSet<AppEntry> collectApps(HashSet<Object> items) {
        HashSet<AppEntry> entries = new HashSet<AppEntry>();
        for (Object o : items) {
            if (o instanceof AppEntry) entries.add((AppEntry) o);
        }
        return entries;
    }

    /** Puts the server's list in place of the kept one; true when it differs from it. */
    public static boolean setApps(ArrayList<AppEntry> entries) {
        synchronized (apps) {
            apps.clear();
            apps.addAll(entries);
            String state = entries.toString();
            boolean changed = !state.equals(appsState);
            appsState = state;
            return changed;
        }
    }

    /** The request for the list has ended (answered or failed). */
    public static void loadDone() {
        synchronized (apps) {
            loading = false;
        }
    }

    /** Gives every listed service its element, so rows can show the element's name and icon. */
    public static void prepareApps(ArrayList<Object> list) {
        for (Object o : list) {
            if (o instanceof AppEntry) {
                AppEntry entry = (AppEntry) o;
                if (entry.contact == null && entry.elementId >= 0 && entry.ownerId >= 0) {
                    entry.contact = ElementFactory.create(entry.elementId, entry.ownerId);
                }
            }
        }
    }

    /** Keeps the list's order (the entries' order numbers follow it) and sends it to the server. */
    public static void saveOrder(ArrayList<Object> list) {
        ArrayList<AppEntry> ordered = new ArrayList<AppEntry>();
        for (Object o : list) {
            if (o instanceof AppEntry) {
                AppEntry entry = (AppEntry) o;
                entry.order = ordered.size();
                ordered.add(entry);
            }
        }
        ServiceRequests.saveOrder(ordered);
    }

    /** Drops a service from the kept list only (the server is not told). */
    public static void removeApp(AppEntry entry) {
        synchronized (apps) {
            apps.remove(entry);
        }
    }
}
