/*
 * Read-only holder for one traffic category page: its HTML body in a TrafficHtml, plus a title, a
 * short title and a last-modified string.
 */
package calveno.sevenofnine.agency.calveno.model.hak;

public class TrafficCategory {
    private TrafficHtml Html;
    private String LastModified;
    private String ShortTitle;
    private String Title;

    public TrafficHtml getHtml() {
        return Html;
    }

    public String getLastModified() {
        return LastModified;
    }

    public String getShortTitle() {
        return ShortTitle;
    }

    public String getTitle() {
        return Title;
    }
}
