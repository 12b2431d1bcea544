package tech.callabex.optik.processor

/**
 * Type of collection property.
 *
 * Serves both top-level properties and depth-2 values in NestedCollectionValueInfo.
 */
enum class CollectionType {
  LIST,
  MAP,
  SET,
  KIMERA_MAP
}
