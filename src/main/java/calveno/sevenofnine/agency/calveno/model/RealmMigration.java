/*
 * Upgrades an existing Realm database one schema version at a time, up to version 11. migrate runs
 * each step whose threshold the old version is below, in ascending order. It bumps the version
 * after each step, so the next check sees the version just reached. A database at version 7, for
 * example, runs 7to8, 8to9, 9to10 and 10to11. Steps use the dynamic schema API by class and field
 * name, so those names must match the model classes exactly. After the chosen steps,
 * Preferences.resetLastUpdated is called whatever version was upgraded from.
 */
package calveno.sevenofnine.agency.calveno.model;

import calveno.sevenofnine.agency.calveno.Preferences;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class RealmMigration implements io.realm.RealmMigration {

    /**
     * Cities with an id of this value or more are left untouched by ChangeMappedIds1to2.
     */
    private static int MIN_ID_NO_POSTCODE = 2000;

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Order matters because later steps alter classes that earlier ones create. SeaForecast,
        // for example, is created in migrate2to3 and changed by the steps to versions 5, 8 and 9.
        if(oldVersion < 2) {
            migrate1to2(realm, schema);
            oldVersion++;
        }
        if(oldVersion < 3) {
            migrate2to3(realm, schema);
            oldVersion++;
        }
        if(oldVersion < 4){
            migrate3to4(realm,schema);
            oldVersion++;
        }
        if(oldVersion < 5){
            migrate4to5(realm,schema);
            oldVersion++;
        }
        if(oldVersion < 6) {
            migrate5to6(realm, schema);
            oldVersion++;
        }
        if(oldVersion < 7){
            migrate6to7(realm,schema);
            oldVersion++;
        }
        if(oldVersion < 8){
            migrate7to8(realm,schema);
            oldVersion++;
        }
        if(oldVersion<9){
            migrate8to9(realm,schema);
            oldVersion++;
        }
        if(oldVersion < 10){
            migrate9to10(realm,schema);
            oldVersion++;
        }
        // This is the last step, so no increment is needed.
        if(oldVersion < 11) {
            migrate10to11(realm,schema);
        }

        Preferences.resetLastUpdated();
    }

    /**
     * Adds required, indexed hour_en and hour_de to SeaForecast and indexes the existing hour
     * field. It then seeds both new fields from hour in every stored row, so a row with hour 6
     * ends with hour_en and hour_de also 6.
     */
    private void migrate8to9(DynamicRealm realm, RealmSchema schema) {
        RealmObjectSchema seaForecastSchema = schema.get("SeaForecast");
        seaForecastSchema.addField("hour_en", Integer.class, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                .addField("hour_de", Integer.class, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                .addIndex("hour").transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject obj) {
                obj.setInt("hour_en", obj.getInt("hour"));
                obj.setInt("hour_de", obj.getInt("hour"));
            }
        });
    }

    /**
     * Drops the primary key on SeaForecast.day set up in migrate2to3 and indexes day instead.
     * Lookups by day stay indexed, but duplicate days are no longer rejected.
     */
    private void migrate7to8(DynamicRealm realm, RealmSchema schema) {
        RealmObjectSchema seaForecastSchema = schema.get("SeaForecast");
        seaForecastSchema.removePrimaryKey().addIndex("day");
    }

    /**
     * Adds an indexed lang field to TrafficRealm and tags every existing row with "hr".
     */
    private void migrate5to6(DynamicRealm realm, RealmSchema schema) {
        RealmObjectSchema trafficSchema = schema.get("TrafficRealm");
        trafficSchema.addField("lang", String.class, FieldAttribute.INDEXED).transform(new RealmObjectSchema.Function(){
            @Override
            public void apply(DynamicRealmObject obj) {
                obj.setString("lang", "hr");
            }
        });
    }

    /**
     * Gives WebCamGroupRealm, WebCamRootRealm and Cams the same indexed lang field as migrate5to6,
     * tagging all existing rows "hr".
     */
    private void migrate6to7(DynamicRealm realm, RealmSchema schema) {
        RealmObjectSchema webCamGroupSchema = schema.get("WebCamGroupRealm");
        webCamGroupSchema.addField("lang", String.class, FieldAttribute.INDEXED).transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject obj) {
                obj.setString("lang", "hr");
            }
        });

        RealmObjectSchema webCamRootSchema = schema.get("WebCamRootRealm");
        webCamRootSchema.addField("lang", String.class, FieldAttribute.INDEXED).transform(new RealmObjectSchema.Function(){
            @Override
            public void apply(DynamicRealmObject obj) {
                obj.setString("lang", "hr");
            }
        });

        RealmObjectSchema camsSchema = schema.get("Cams");
        camsSchema.addField("lang", String.class, FieldAttribute.INDEXED).transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject obj) {
                obj.setString("lang", "hr");
            }
        });
    }

    /**
     * Adds nullable English and German text columns beside SeaForecast's first12 and next12 and
     * beside AlertRealm's text. Existing rows get null in them.
     */
    private void migrate4to5(DynamicRealm realm, RealmSchema schema) {
        RealmObjectSchema seaForecastSchema = schema.get("SeaForecast");
        seaForecastSchema.addField("first12_en", String.class)
                .addField("first12_de", String.class)
                .addField("next12_en", String.class)
                .addField("next12_de", String.class);

        RealmObjectSchema alertSchema = schema.get("AlertRealm");
        alertSchema.addField("text_en", String.class)
                .addField("text_de", String.class);
    }

    /**
     * Turns Outlook.city_id from a primary key into a plain index, which lets one city keep
     * several daily rows. Each change is checked first, so a schema already in that shape is left
     * as is.
     */
    private void migrate3to4(DynamicRealm realm, RealmSchema schema) {
        RealmObjectSchema outlookSchema = schema.get("Outlook");
        if (outlookSchema.isPrimaryKey("city_id")) {
            outlookSchema.removePrimaryKey();
        }
        if (!outlookSchema.hasIndex("city_id")) {
            outlookSchema.addIndex("city_id");
        }
    }

    /**
     * Adds forecastCity to CityForecastRealm and feel and feel_when to Measurement. It then
     * rewrites City rows through ChangeMappedIds1to2.
     */
    private void migrate1to2(DynamicRealm realm, RealmSchema schema) {
        schema.get("CityForecastRealm")
                .addField("forecastCity", String.class);
        RealmObjectSchema measurementSchema = schema.get("Measurement");
        measurementSchema.addField("feel", String.class);
        measurementSchema.addField("feel_when", Long.class);
        // Applied after addField, so feel_when ends up required even though it was added as a
        // nullable Long.
        measurementSchema.setNullable("feel_when", false);
        schema.get("City")
                .transform(new ChangeMappedIds1to2());
    }

    /**
     * For each City with an id below MIN_ID_NO_POSTCODE, copies the id into mapped_id, and id 2
     * also gets new lat and lng values. With id 150, mapped_id becomes 150 and the coordinates
     * stay; with id 2000 nothing changes.
     */
    private class ChangeMappedIds1to2 implements RealmObjectSchema.Function {
        @Override
        public void apply(DynamicRealmObject obj) {
            int id = obj.getInt("id");
            if(id >= MIN_ID_NO_POSTCODE) return;

            if(id == 2) {
                obj.set("lat", 45.7977117);
                obj.set("lng", 15.9768403);
            }
            obj.set("mapped_id", id);
        }
    }

    /**
     * Creates seven classes with their initial fields. Outlook starts with city_id as its primary
     * key and SeaForecast with day, and migrate3to4 and migrate7to8 later remove those keys.
     */
    private void migrate2to3(DynamicRealm realm, RealmSchema schema) {
        schema.create("TrafficCategoryRealm")
                .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                .addField("Content", String.class)
                .addField("ContentEncoding", String.class)
                .addField("ContentType", String.class)
                .addField("LastModified", String.class)
                .addField("ShortTitle", String.class)
                .addField("Title", String.class)
                .addField("updateTime", long.class);
        schema.create("TrafficRealm")
                .addField("CategoryID", long.class, FieldAttribute.PRIMARY_KEY)
                .addField("IconUrl", String.class)
                .addField("Label", String.class)
                .addField("ShortLabel", String.class)
                .addField("hasChild", boolean.class, FieldAttribute.INDEXED)
                .addField("parentId", long.class);
        schema.create("WebCamGroupRealm")
                .addField("primaryKey", String.class, FieldAttribute.PRIMARY_KEY)
                .addField("Key", String.class)
                .addField("IconUrl", String.class)
                .addField("Lat", double.class)
                .addField("Lon", double.class)
                .addField("Title", String.class)
                .addField("parentKey", String.class, FieldAttribute.INDEXED);
        schema.create("WebCamRootRealm")
                .addField("Key", String.class, FieldAttribute.PRIMARY_KEY)
                .addField("IconUrl", String.class)
                .addField("Name", String.class);
        schema.create("Cams")
                .addField("primaryKey", String.class, FieldAttribute.PRIMARY_KEY)
                .addField("CamID", int.class)
                .addField("Heading", int.class)
                .addField("ImageHeight", int.class)
                .addField("ImageWidth", int.class)
                .addField("LastUpdate", String.class)
                .addField("Lat", double.class)
                .addField("Lon", double.class)
                .addField("MapRadius", long.class)
                .addField("RefreshDelay", long.class)
                .addField("Title", String.class)
                .addField("rootKey", String.class, FieldAttribute.INDEXED)
                .addField("parentKey", String.class, FieldAttribute.INDEXED);
        schema.create("Outlook")
                .addField("city_id", long.class, FieldAttribute.PRIMARY_KEY)
                .addField("day", String.class)
                .addField("sign", int.class)
                .addField("tmax", float.class)
                .addField("tmin", float.class)
                .addField("wind", String.class)
                .addField("outlookType", String.class)
                .addField("date", Date.class);
        schema.create("SeaForecast")
                .addField("day", String.class, FieldAttribute.PRIMARY_KEY)
                .addField("first12", String.class)
                .addField("next12", String.class)
                .addField("hour", int.class)
                .addField("date", Date.class);
    }

    /**
     * Adds the Moon class, keyed by timestamp, with a required phase string.
     */
    private void migrate9to10(DynamicRealm realm, RealmSchema schema) {
        schema.create("Moon")
                .addField("timestamp", long.class, FieldAttribute.PRIMARY_KEY)
                .addField("phase", String.class, FieldAttribute.REQUIRED);
    }

    /**
     * Adds a required, indexed int order to WebCamRootRealm and WebCamGroupRealm. Rows already
     * stored start with 0.
     */
    private void migrate10to11(DynamicRealm realm, RealmSchema schema) {
        schema.get("WebCamRootRealm")
                .addField("order", int.class, FieldAttribute.INDEXED, FieldAttribute.REQUIRED);
        //noinspection ConstantConditions
        schema.get("WebCamGroupRealm")
                .addField("order", int.class, FieldAttribute.INDEXED, FieldAttribute.REQUIRED);
    }
}
