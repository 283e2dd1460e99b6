/*
 * Decodes drawable resources into bitmaps on first request and caches them by resource id in one
 * shared instance. Later requests for the same id reuse that bitmap until recycleBitmaps empties
 * the cache.
 */
package calveno.sevenofnine.agency.calveno.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import calveno.sevenofnine.agency.calveno.MeteoApp;

import java.util.HashMap;

public class BitmapLoader {

    private static BitmapLoader _instance = null;

    private Context context;
    private HashMap<Integer, Bitmap> bitmapList = new HashMap<>();

    private BitmapLoader() {
    }

    public static BitmapLoader getInstance() {
        if (_instance == null) {
            _instance = new BitmapLoader();
        }
        return _instance;
    }

    /**
     * Decoding uses the application resources from MeteoApp. A null result from decodeResource is
     * cached too, so it is returned again without a retry.
     */
    public Bitmap getBitmap(final int id) {
        if (!bitmapList.containsKey(id)) {
            bitmapList.put(id, BitmapFactory.decodeResource(MeteoApp.getInstance().getResources(), id));
        }
        return bitmapList.get(id);
    }

    public void recycleBitmaps() {
        // Only drops the cached references, so each later getBitmap call decodes its id afresh.
        bitmapList.clear();
    }
}
