package app.model;

/**
 * Which elements have files of their own organization: elements of type 1 (organizations); the
 * files of other elements are their department's.
 */
public class FileAccess {
    /** The organization the user works in: the root group when it is an organization (type 1), else null. */
    public static contacts.ContactItem getCurrentOrganization() {
        contacts.ContactItem root = config.FeatureFlags.getRootGroup();
        return root != null && root.getType() == 1 ? root : null;
    }

    public static boolean canAccess(int typeId, int subtypeId) {
        return typeId == 1;
    }

    /** The root element of the files (organization or community), or null. */
    public static contacts.ContactItem getRootElement() {
        return config.FeatureFlags.getRootGroup();
    }

    /** The element is the root element of the files. */
    public static boolean isOrgRoot(contacts.ContactItem element) {
        return element != null && element.equals(getRootElement());
    }

    /** The element is the organization or community the files belong to (the root). */
    public static boolean isGroup(contacts.ContactItem element) {
        return isOrgRoot(element);
    }

    /** The element of this category and id is the root element of the files. */
    public static boolean isOrgElement(int kind, int id) {
        contacts.ContactItem root = getRootElement();
        return root != null && root.getKind() == kind && root.getId() == id;
    }

    /** What the user may see of the files: the root they belong to. */
    public static Object getAccess() {
        return getRootElement();
    }
}
