/*
 * Top-level webcam category stored in Realm, plus the routine that turns a downloaded tree of
 * WebCamsRoot, WebcamGroup and Cams objects into Realm rows inside one transaction. Records are
 * linked by string keys. A root key is the source key plus the locale. A group's primaryKey is the
 * root key plus the group key, and its parentKey is the root key. A cam's primaryKey is the camID
 * plus the root key, its parentKey is the group Key, and its rootKey is the root key. The order
 * fields keep the download order for later sorting.
 */
package calveno.sevenofnine.agency.calveno.model.hak;

import calveno.sevenofnine.agency.calveno.Preferences;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

public class WebCamRootRealm extends RealmObject {

    /**
     * Position of the root in the downloaded list, counted from 1.
     */
    public int order = 1;
    public String lang;
    @PrimaryKey
    private String Key;
    private String IconUrl;
    private String Name;

    public WebCamRootRealm() {
        this.order = 1;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getIconUrl() {
        return IconUrl;
    }

    public void setIconUrl(String iconUrl) {
        IconUrl = iconUrl;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    // Replaces all stored webcam roots, groups and cams of the given language with the supplied list
    public static void saveIntoRealm(Realm realm, ArrayList<WebCamsRoot> webCams, String locale) {
        // Returning here leaves the stored data untouched, so an empty or missing download does
        // not clear the cache.
        if (webCams == null || webCams.isEmpty() || realm == null) return;
        try {
            // Deletion and insertion happen in one transaction, so a failure part-way leaves the
            // previous data in place.
            realm.beginTransaction();
            RealmQuery<WebCamRootRealm> query = realm.where(WebCamRootRealm.class);
            query.equalTo("lang", locale);
            RealmResults<WebCamRootRealm> roots = query.findAll();
            roots.deleteAllFromRealm();

            RealmQuery<WebCamGroupRealm> groupsQuery = realm.where(WebCamGroupRealm.class);
            groupsQuery.equalTo("lang", locale);
            RealmResults<WebCamGroupRealm> groups = groupsQuery.findAll();
            groups.deleteAllFromRealm();

            RealmQuery<Cams> cams = realm.where(Cams.class);
            cams.equalTo("lang", locale);
            RealmResults<Cams> camsResults = cams.findAll();
            camsResults.deleteAllFromRealm();

            Preferences.setLastUpdatedWebcams();

            int rootWebcamOrder = 0;
            // This counter is not reset for each root, so groups are numbered across all roots: if
            // root A has two groups they get 1 and 2, and root B's first group gets 3.
            int groupWebcamOrder = 0;
            for (WebCamsRoot webCamsRoot : webCams) {
                rootWebcamOrder++;
                WebCamRootRealm webCamRootRealm = new WebCamRootRealm();
                webCamRootRealm.setKey(webCamsRoot.getKey() + locale);
                webCamRootRealm.lang = locale;
                webCamRootRealm.order = rootWebcamOrder;
                // If the URL has no slash, lastIndexOf gives -1 and the start becomes 0, which
                // keeps the whole string. For example, "icons/sun.png" is stored as "sun.png".
                int startIndex = webCamsRoot.getIconUrl().lastIndexOf("/") + 1;
                webCamRootRealm.setIconUrl(webCamsRoot.getIconUrl().substring(startIndex));
                webCamRootRealm.setName(webCamsRoot.getName());

                ArrayList<WebcamGroup> webcamGroups = webCamsRoot.getWebcamGroups();
                for (WebcamGroup webcamGroup : webcamGroups) {
                    groupWebcamOrder++;
                    WebCamGroupRealm webCamGroupRealm = new WebCamGroupRealm();
                    webCamGroupRealm.lang = locale;
                    webCamGroupRealm.order = groupWebcamOrder;
                    int groupStartIndex = webcamGroup.getIconUrl().lastIndexOf("/") + 1;
                    webCamGroupRealm.setIconUrl(webcamGroup.getIconUrl().substring(groupStartIndex));
                    // For example, root key "A" with locale "en" gives "Aen", and group "G1" then
                    // gets primaryKey "AenG1" and Key "G1en".
                    webCamGroupRealm.setPrimaryKey(webCamRootRealm.getKey() + webcamGroup.getKey());
                    webCamGroupRealm.setKey(webcamGroup.getKey() + locale);
                    webCamGroupRealm.setLat(webcamGroup.getLat());
                    webCamGroupRealm.setLon(webcamGroup.getLon());
                    webCamGroupRealm.setTitle(webcamGroup.getTitle());
                    webCamGroupRealm.setParentKey(webCamRootRealm.getKey());
                    realm.insertOrUpdate(webCamGroupRealm);

                    ArrayList<Cams> camsRealm = webcamGroup.getCams();
                    for (Cams cam : camsRealm) {
                        // The parsed Cams objects are changed and stored as they are. Because the
                        // key is camID plus root key, a cam that appears in two groups of one root
                        // becomes a single row that keeps the last group's parentKey.
                        cam.setPrimaryKey(cam.getCamID() + webCamRootRealm.getKey());
                        cam.setParentKey(webCamGroupRealm.getKey());
                        cam.setRootKey(webCamRootRealm.getKey());
                        cam.lang = locale;
                        realm.insertOrUpdate(cam);
                    }

                }

                realm.insertOrUpdate(webCamRootRealm);
            }
            realm.commitTransaction();
        }catch (Exception e){
            if(realm.isInTransaction()){
                realm.cancelTransaction();
            }
        }
    }
}
