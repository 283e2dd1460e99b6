/*
 * Stands in for Realm Java's io.realm.annotations.Required (in-memory replacement of Realm, only the
 * members the app calls).
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field may not hold null (kept in the schema only).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
