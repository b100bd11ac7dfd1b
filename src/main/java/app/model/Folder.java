package app.model;

/**
 * A folder of services (the services tab's folder mode): an element (owner type : element id)
 * with a title, a description and the web page it opens.
 */
public class Folder {
    private final int ownerId;
    private final int elementId;
    private final String title;
    private final String description;
    private final String startUrl;

    public Folder(int ownerId, int elementId, String title, String description, String startUrl) {
        this.ownerId = ownerId;
        this.elementId = elementId;
        this.title = title;
        this.description = description;
        this.startUrl = startUrl;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getElementId() {
        return elementId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStartUrl() {
        return startUrl;
    }

    @Override
    public String toString() {
        return String.format("Folder[%d:%d %s]", ownerId, elementId, title);
    }
}
