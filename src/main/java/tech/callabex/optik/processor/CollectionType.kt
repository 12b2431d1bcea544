package tech.callabex.optik.processor

/**
 * Type of collection property.
 */
enum class CollectionType {
  /**
   * Serves both top-level properties and depth-2 values in NestedCollectionValueInfo.
   */
  LIST,
  MAP,
  SET,
  KIMERA_MAP
}
