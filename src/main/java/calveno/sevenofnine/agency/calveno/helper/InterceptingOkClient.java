/*
 * OkHttp interceptor that returns every response unchanged. For three exact video URLs it also
 * reads the Last-Modified header. The header is reformatted into a short Zagreb-time text and
 * stored in preferences under a key for that video. When the text differs from the stored one, the
 * video is flagged as new. Responses without the header leave preferences untouched.
 */
package calveno.sevenofnine.agency.calveno.helper;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import calveno.sevenofnine.agency.calveno.C;
import calveno.sevenofnine.agency.calveno.Preferences;

import java.io.IOException;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class InterceptingOkClient implements Interceptor {

    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        String lastModified = response.header("Last-Modified");

        // The match is on the full URL string, so a query string or other suffix makes it fail.
        if (request.url().toString().equals(C.HRT_VIDEO_BASE_URL + "/media/hrtprognoza/vrijeme19.mp4") && lastModified != null) {
            updateLastModifiedVideo(lastModified, "VideoLastModified");
        }

        if (request.url().toString().equals(C.HRT_VIDEO_BASE_URL + "/media/hrtprognoza/vrijeme-de.mp4") && lastModified != null) {
            updateLastModifiedVideo(lastModified, "VideoLastModifiedDe");
        }

        if (request.url().toString().equals(C.HRT_VIDEO_BASE_URL + "/media/hrtprognoza/vrijeme-en.mp4") && lastModified != null) {
            updateLastModifiedVideo(lastModified, "VideoLastModifiedEn");
        }


        return response;
    }

    private void updateLastModifiedVideo(String lastModified, String whichVideo) {

        // The default "" never equals a printed date, so the first header parsed for a key always
        // sets the new-video flag.
        String oldModified = Preferences.getString(whichVideo, "");

        try {
            // HTTP date form in English, read as UTC; a header that does not fit throws here.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withLocale(Locale.ENGLISH).withZone(DateTimeZone.UTC);
            DateTime dateTime = fmt.parseDateTime(lastModified);

            // Example: 17:05:00 GMT in summer, when Zagreb is two hours ahead, prints with the
            // hour 19 and minutes 05.
            DateTimeFormatter shorter = DateTimeFormat.forPattern("d.MM, H:mm").withZone(DateTimeZone.forID("Europe/Zagreb"));

            String newModified = shorter.print(dateTime);

            if (!oldModified.equals(newModified)) {
                // The flag goes to the current Preferences.language() value, whichever of the
                // three URLs matched.
                Preferences.setIsVideoNew(true, Preferences.language());
            }

            // Stored, and the last-modified time updated, even when the text is unchanged.
            Preferences.setString(whichVideo, newModified);
            Preferences.setLastModifiedVideo();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
