/*
 * Stands in for Realm Java's io.realm.annotations.Ignore (in-memory replacement of Realm, only the
 * members the app calls).
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is not part of the schema: it is not copied into or out of the store.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
