/*
 * Realm-persisted copy of one traffic category page, keyed by an id the caller supplies. saveData
 * turns a TrafficCategory response into a row inside its own write transaction. It adds a font
 * stylesheet and a style rule to the page HTML and stamps the save time. A later save with the
 * same id replaces the earlier row.
 */
package calveno.sevenofnine.agency.calveno.model.hak;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TrafficCategoryRealm extends RealmObject {

    @PrimaryKey
    private long id;
    private String Content;
    private String ContentEncoding;
    private String ContentType;
    private String LastModified;
    private String ShortTitle;
    private String Title;

    /**
     * Milliseconds since the epoch at the last saveData call, separate from the response's
     * LastModified string.
     */
    private long updateTime;

    public static void saveData(Realm realm, TrafficCategory response, long id) {
        // A null realm or response returns before any transaction is opened, so nothing is
        // written.
        if (realm == null) return;

        if (response == null) return;

        // No transaction may already be open on this Realm, since beginTransaction cannot nest.
        realm.beginTransaction();

        final TrafficCategoryRealm trafficCategoryRealm = new TrafficCategoryRealm();
        trafficCategoryRealm.setId(id);
        // Injects a web-font stylesheet link right after <head> and a style block that forces the
        // body font just before </head>; if the HTML lacks either tag, that replace changes
        // nothing.
        trafficCategoryRealm.setContent(response.getHtml().getContent().replace("<head>", "<head> <link href=\"https://fonts.googleapis.com/css?family=Roboto+Condensed:300,400,700&subset=latin-ext\" rel=\"stylesheet\">").replace("</head>", "<style type = \"text/css\"> body { font-family: 'Roboto Condensed', Helvetica, Arial, sans-serif !important; } </style> </head>"));
        trafficCategoryRealm.setContentEncoding(response.getHtml().getContentEncoding());
        trafficCategoryRealm.setContentType(response.getHtml().getContentType());
        trafficCategoryRealm.setLastModified(response.getLastModified());
        trafficCategoryRealm.setShortTitle(response.getShortTitle());
        trafficCategoryRealm.setTitle(response.getTitle());
        trafficCategoryRealm.setUpdateTime(System.currentTimeMillis());
        // insertOrUpdate replaces any stored row with a matching id, so each id holds only the
        // latest page.
        realm.insertOrUpdate(trafficCategoryRealm);

        realm.commitTransaction();
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getContentEncoding() {
        return ContentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        ContentEncoding = contentEncoding;
    }

    public String getContentType() {
        return ContentType;
    }

    public void setContentType(String contentType) {
        ContentType = contentType;
    }

    public String getLastModified() {
        return LastModified;
    }

    public void setLastModified(String lastModified) {
        LastModified = lastModified;
    }

    public String getShortTitle() {
        return ShortTitle;
    }

    public void setShortTitle(String shortTitle) {
        ShortTitle = shortTitle;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }
}
