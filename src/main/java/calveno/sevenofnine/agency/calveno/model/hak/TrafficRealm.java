/*
 * Caches a two-level traffic category tree in Realm as flat rows for each language. saveIntoRealm
 * deletes the rows for the given language, then stores each top-level Traffic and its direct
 * children in one transaction, linking each child to its parent through parentId. Top-level rows
 * keep the parentId of -1 set by the constructor, which tells roots apart from children. The cache
 * timestamp in Preferences is refreshed only after a successful commit.
 */
package calveno.sevenofnine.agency.calveno.model.hak;

import calveno.sevenofnine.agency.calveno.Preferences;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

public class TrafficRealm extends RealmObject {

    @PrimaryKey
    private long CategoryID;
    private String IconUrl;
    private String Label;
    private String ShortLabel;
    private boolean hasChild;
    public String lang;
    private long parentId;

    public TrafficRealm() {
        // -1 marks a top-level category; saveIntoRealm overwrites it only for children.
        parentId = -1L;
    }

    public static void saveIntoRealm(Realm realm, ArrayList<Traffic> body, String lang) {
        // A null or empty list returns early and leaves the stored categories of every language
        // untouched.
        if (body == null || body.isEmpty()) return;

        try {
            if (realm == null) return;
            realm.beginTransaction();

            RealmQuery<TrafficRealm> trafficRealmQuery = realm.where(TrafficRealm.class);
            trafficRealmQuery.equalTo("lang", lang);
            // Old rows for this language are removed before the new list is written, so categories
            // that are no longer sent disappear.
            trafficRealmQuery.findAll().deleteAllFromRealm();

            //loop through the big category
            for (Traffic traffic : body) {
                final TrafficRealm trafficRealm = new TrafficRealm();
                trafficRealm.lang = lang;
                trafficRealm.setCategoryID(traffic.getCategoryID());
                trafficRealm.setIconUrl(traffic.getIconUrl());
                trafficRealm.setLabel(traffic.getLabel());
                trafficRealm.setShortLabel(traffic.getShortLabel());
                // hasChild is true whenever a children list is present, even an empty one.
                trafficRealm.setHasChild(traffic.getChildren() != null);
                if (traffic.getChildren() != null) {
                    // loop through the small category and add the parent big category id
                    // so we know where the small category belongs
                    for (Traffic innerTraffic : traffic.getChildren()) {
                        final TrafficRealm realmInner = new TrafficRealm();
                        realmInner.setCategoryID(innerTraffic.getCategoryID());
                        realmInner.lang = lang;
                        realmInner.setIconUrl(innerTraffic.getIconUrl());
                        realmInner.setLabel(innerTraffic.getLabel());
                        realmInner.setShortLabel(innerTraffic.getShortLabel());
                        // Only two levels are walked: a child's own children are not stored,
                        // though its hasChild still shows whether it had a children list.
                        realmInner.setHasChild(innerTraffic.getChildren() != null);
                        realmInner.setParentId(trafficRealm.getCategoryID());
                        realm.copyToRealmOrUpdate(realmInner);
                    }
                }
                // copyToRealmOrUpdate updates an existing row with the same CategoryID instead of
                // adding a duplicate.
                realm.copyToRealmOrUpdate(trafficRealm);
            }
            realm.commitTransaction();

            // Save cached time timestamp, once the categories are stored.
            Preferences.setLastUpdatedTraffic();
        } catch (Exception e) {
            // Always cancel transactions when exceptions are thrown.
            if (realm.isInTransaction()) {
                // On any exception the delete and all inserts are rolled back, the timestamp is
                // not updated and the exception is not rethrown.
                realm.cancelTransaction();
            }
        }
    }

    public long getCategoryID() {
        return CategoryID;
    }

    public String getIconUrl() {
        return IconUrl;
    }

    public String getLabel() {
        return Label;
    }

    public String getShortLabel() {
        return ShortLabel;
    }

    public boolean hasChild() {
        return hasChild;
    }

    public void setCategoryID(long categoryID) {
        CategoryID = categoryID;
    }

    public void setIconUrl(String iconUrl) {
        IconUrl = iconUrl;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public void setShortLabel(String shortLabel) {
        ShortLabel = shortLabel;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
