package tech.callabex.optik.processor

import com.google.devtools.ksp.symbol.KSType

/**
 * Information about a property in a class.
 */
data class PropertyInfo(
  val name: String,
  val type: KSType,
  val isNullable: Boolean,
  val hasLensAnnotation: Boolean
)
