package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessor

class BuilderProcessor : SymbolProcessor {

  private fun generateBuilderClass(
    className: String,
    properties: List<BuilderPropertyInfo>
  ): String = buildString {
    appendLine("/**")
    appendLine(" * Mutable builder for [$className].")
    appendLine(" *")
    appendLine(" * Simple properties (String, Int, etc.) are exposed as var fields.")
    appendLine(" * Collection properties (PersistentList/Map/Set) are exposed as transient builders.")
    appendLine(" * Nested @Builder properties can be updated via DSL functions.")
    appendLine(" *")
    appendLine(" * Prefer using [$className.mutate] over constructing this directly.")
    appendLine(" */")
    // Builder-backed properties take their original value as a `_nameBase` parameter. Only simple
    // properties become public vars.
    appendLine("class ${className}Builder internal constructor(")
    properties.forEachIndexed { index, prop ->
      val comma = if (index < properties.size - 1) "," else ""
      when {
        prop.isCollection -> {
          val typeStr = prop.type.toTypeName()
          appendLine("    _${prop.name}Base: $typeStr$comma")
        }

        prop.isNestedBuilder -> {
          val typeStr = prop.type.toTypeName()
          appendLine("    _${prop.name}Base: $typeStr$comma")
        }

        prop.manualBuilderClass != null -> {
          val typeStr = prop.type.toTypeName()
          appendLine("    _${prop.name}Base: $typeStr$comma")
        }

        else -> {
          val typeStr = prop.type.toTypeName()
          appendLine("    var ${prop.name}: $typeStr$comma")
        }
      }
    }
    appendLine(") {")
    // Generate the builder-backed fields (collections and nested builders)
    properties.forEach { prop ->
      when {
        // Nested builder field
        prop.isNestedBuilder && !prop.isCollection -> {
          append(generateNestedBuilderFields(prop))
        }

        // Manual builder field
        prop.manualBuilderClass != null && !prop.isCollection -> {
          append(generateManualBuilderFields(prop))
        }

        // Collection of @Builder elements
        prop.isCollection && prop.elementHasBuilder -> {
          append(generateSparseCollectionFields(prop))
        }

        // Collection of @ManualBuilder elements
        prop.isCollection && prop.elementManualBuilder != null -> {
          append(generateSparseManualBuilderCollectionFields(prop))
        }

        // Maps whose values are collections
        prop.isCollection && prop.collectionType == CollectionType.MAP &&
                prop.nestedCollectionValue != null -> {
          append(generateNestedMapCollectionFields(prop, className))
        }

        // Regular collections
        prop.isCollection && !prop.elementHasBuilder && prop.elementManualBuilder == null -> {
          append(generateRegularCollectionFields(prop))
        }
      }
    }
    appendLine()
    appendLine("    companion object {")
    appendLine("        /**")
    appendLine("         * Creates a builder from an existing [$className] instance.")
    appendLine("         */")
    appendLine("        fun from(source: $className): ${className}Builder = ${className}Builder(")
    properties.forEachIndexed { index, prop ->
      val comma = if (index < properties.size - 1) "," else ""
      // This condition must select exactly the properties that got a `_nameBase` constructor
      // parameter, or the named argument would not exist.
      if (prop.isCollection || prop.isNestedBuilder || prop.manualBuilderClass != null) {
        appendLine("            _${prop.name}Base = source.${prop.name}$comma")
      } else {
        appendLine("            ${prop.name} = source.${prop.name}$comma")
      }
    }
    appendLine("        )")
    appendLine("    }")
    appendLine()
    appendLine("    /**")
    appendLine("     * Builds the immutable [$className] from this builder's current state.")
    appendLine("     */")
    appendLine("    fun build(): $className = $className(")
    properties.forEachIndexed { index, prop ->
      val comma = if (index < properties.size - 1) "," else ""
      // Branch order mirrors the field generation above, so each property reads the fields emitted
      // for it. `?.build() ?: Base` falls back to the original value while no builder was created.
      val value = when {
        // Nested builder
        prop.isNestedBuilder && !prop.isCollection -> {
          "_${prop.name}Builder?.build() ?: _${prop.name}Base"
        }

        prop.manualBuilderClass != null && !prop.isCollection -> {
          "_${prop.name}Builder?.build() ?: _${prop.name}Base"
        }

        // @Builder collection elements
        prop.isCollection && prop.elementHasBuilder -> {
          buildSparseCollectionBuildExpression(prop)
        }

        // @ManualBuilder collection elements
        prop.isCollection && prop.elementManualBuilder != null -> {
          buildSparseCollectionBuildExpression(prop)
        }

        // Maps whose values are collections
        prop.isCollection && prop.collectionType == CollectionType.MAP &&
                prop.nestedCollectionValue != null -> {
          buildNestedMapCollectionBuildExpression(prop)
        }

        // Regular collection
        prop.isCollection -> {
          "_${prop.name}Builder?.build() ?: _${prop.name}Base"
        }

        // Simple field
        else -> prop.name
      }
      // Named arguments keep the call valid whatever the order of the class's constructor
      // parameters.
      appendLine("        ${prop.name} = $value$comma")
    }
    appendLine("    )")
    appendLine("}")
  }
}
