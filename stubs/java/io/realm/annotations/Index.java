/*
 * Stands in for Realm Java's io.realm.annotations.Index (in-memory replacement of Realm, only the
 * members the app calls).
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is indexed (kept in the schema only; queries scan all objects).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}
