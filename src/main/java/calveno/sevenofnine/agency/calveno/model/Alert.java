/*
 * Read-only alert record whose begin and end stay as strings; AlertRealm.createOrUpdate parses
 * them as ISO 8601 dates and prefixes text with the title when one is set, while text_en and
 * text_de are copied through unchanged.
 */
package calveno.sevenofnine.agency.calveno.model;

public class Alert {
    private long id;
    private String begin;
    private String end;
    private String kind;
    private String region;
    private int severity;
    private String text;
    private String title;
    private String text_en, text_de;

    public long getId() {
        return id;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public String getKind() {
        return kind;
    }

    public String getRegion() {
        return region;
    }

    public int getSeverity() {
        return severity;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getTextEn() {
        return text_en;
    }

    public String getTextDe() {
        return text_de;
    }
}
