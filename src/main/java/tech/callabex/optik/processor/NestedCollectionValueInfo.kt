package tech.callabex.optik.processor

import com.google.devtools.ksp.symbol.KSType

/**
 * Describes the value type of a nested (depth-2) collection.
 */
data class NestedCollectionValueInfo(
  val valueCollectionType: CollectionType,  // The collection type at depth 2 (LIST, SET, MAP, KIMERA_MAP)
  val innerKeyType: KSType?,   // For Map at depth 2, the key type
  val innerElementType: KSType,  // Element type of the inner collection
  val innerElementHasBuilder: Boolean,  // Whether inner elements are annotated with @Builder
  val innerElementManualBuilder: String?  // Manual builder class at depth 2 (if any)
)
