package calveno.sevenofnine.agency.calveno.model.hak;

/**
 * Page body with its declared encoding and content type, as sent for a traffic category.
 */
public class TrafficHtml {
    private String Content;
    private String ContentEncoding;
    private String ContentType;

    public String getContent() {
        return Content;
    }

    public String getContentEncoding() {
        return ContentEncoding;
    }

    public String getContentType() {
        return ContentType;
    }
}
