package app.adapters;

/**
 * One row of a search result list: a found element (user, group, forum...), a header or past query
 * of the search history, or the "more" row that loads the next page.
 */
public class ContactUser {

    public boolean isHistory;
    public boolean isHeader;
    public boolean isMore;
    // a group row: its blocked state is kept here
    public boolean hasStatus;
    public String name;
    public String company;
    public String photoKey;
    public String photoUrl;
    public int elementId;
    public int elementType;
    public int searchType;
    public String query;
    // for the "more" row: where the next page starts and the extra search parameters
    public int moreOffset;
    public String addParams;

    public ContactUser(boolean isHistory, boolean isHeader, String name, String company, String photoUrl, int elementId,
                       int elementType, int searchType, int numFound, String query) {
        this.isHistory = isHistory;
        this.isHeader = isHeader;
        this.name = name;
        this.company = company;
        this.photoUrl = photoUrl;
        this.photoKey = photoUrl;
        this.elementId = elementId;
        this.elementType = elementType;
        this.searchType = searchType;
        this.query = query;
    }
}
