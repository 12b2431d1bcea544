package tech.callabex.optik.processor

import com.google.devtools.ksp.symbol.KSType

/**
 * Information about a property in a data class.
 */
data class BuilderPropertyInfo(
  val name: String,
  val type: KSType,
  val isCollection: Boolean,
  val collectionType: CollectionType?,
  val isNestedBuilder: Boolean = false,  // Type is annotated with @Builder
  val elementHasBuilder: Boolean = false,  // Collection element type is annotated with @Builder
  val elementType: KSType? = null,  // Element type for collections
  val keyType: KSType? = null,  // Key type for Map collections
  val manualBuilderClass: String? = null,  // Builder class when a manual builder is used
  val elementManualBuilder: String? = null,  // Builder class for a manual element builder
  val nestedCollectionValue: NestedCollectionValueInfo? = null  // Nested collection info for depth-2 collections
)
