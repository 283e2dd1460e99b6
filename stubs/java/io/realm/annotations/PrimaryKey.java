/*
 * Stands in for Realm Java's io.realm.annotations.PrimaryKey (in-memory replacement of Realm, only the
 * members the app calls).
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is the primary key of its class: the `...OrUpdate` calls replace the stored object with the same value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
