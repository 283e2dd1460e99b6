/*
 * Static facade that forwards each collection helper to the CollectionsKt__ or CollectionsKt___
 * class that implements it, so callers reach all of them through one name.
 */
package kotlin.collections;

import java.util.Collection;
import java.util.List;

public final class CollectionsKt extends CollectionsKt___CollectionsKt {
   /**
    * Returns the collection's size when the iterable is a Collection, and the given default
    * otherwise.
    */
   public static <T> int collectionSizeOrDefault(Iterable<? extends T> iterable, int i) {
      return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, i);
   }

   public static <T> List<T> listOf(T... tArr) {
      return CollectionsKt__CollectionsKt.listOf(tArr);
   }

   public static <T> List<T> plus(Collection<? extends T> collection, T t) {
      return CollectionsKt___CollectionsKt.plus(collection, t);
   }

   public static void throwIndexOverflow() {
      CollectionsKt__CollectionsKt.throwIndexOverflow();
      // Reached only if the delegate returns without throwing, in which case it raises a
      // NullPointerException.
      throw null;
   }

   public static <T> List<T> toList(Iterable<? extends T> iterable) {
      return CollectionsKt___CollectionsKt.toList(iterable);
   }

   public static <T> List<T> toMutableList(Collection<? extends T> collection) {
      return CollectionsKt___CollectionsKt.toMutableList(collection);
   }
}
