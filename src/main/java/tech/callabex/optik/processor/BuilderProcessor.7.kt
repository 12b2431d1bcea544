package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessor

class BuilderProcessor(
) : SymbolProcessor {

    /**
     * Generate the base field, lazy builder field and builder accessor for a regular collection.
     */
    private fun generateRegularCollectionFields(prop: BuilderPropertyInfo): String {
        return buildString {
            val typeStr = toTypeName(prop.type)
            val builderType = buildCollectionBuilderType(prop)

            appendLine()
            appendLine("    // Regular collection builder for ${prop.name}")
            appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
            appendLine("    @PublishedApi internal var _${prop.name}Builder: $builderType? = null")
            appendLine()
            appendLine("    /** Access the ${prop.name} collection builder. */")
            appendLine("    val ${prop.name}: $builderType")
            appendLine("        get() {")
            // The builder is created only on first access, so a collection that is never touched
            // stays null and the build falls back to the unchanged base.
            appendLine("            if (_${prop.name}Builder == null) {")
            appendLine("                _${prop.name}Builder = _${prop.name}Base.builder()")
            appendLine("            }")
            appendLine("            return _${prop.name}Builder!!")
            appendLine("        }")
        }
    }

    /**
     * Build expression for sparse collections.
     */
    private fun buildSparseCollectionBuildExpression(prop: BuilderPropertyInfo): String {
        // When a whole-collection builder was created, its result wins and the sparse builders are
        // not applied. Otherwise each sparse builder's result is written into the base by index or
        // key.
        return when (prop.collectionType) {
            CollectionType.LIST -> {
                """
                if (_${prop.name}Builder != null) {
                    _${prop.name}Builder!!.build()
                } else {
                    var result = _${prop.name}Base
                    for ((index, builder) in _${prop.name}SparseBuilders) {
                        result = result.set(index, builder.build())
                    }
                    result
                }
            """.trimIndent().prependIndent("            ").let { "run {\n$it\n        }" }
            }
            
            CollectionType.MAP -> {
                """
                if (_${prop.name}Builder != null) {
                    _${prop.name}Builder!!.build()
                } else {
                    var result = _${prop.name}Base
                    for ((key, builder) in _${prop.name}SparseBuilders) {
                        result = result.put(key, builder.build())
                    }
                    result
                }
            """.trimIndent().prependIndent("            ").let { "run {\n$it\n        }" }
            }
            
            else -> "_${prop.name}Builder?.build() ?: _${prop.name}Base"
        }
    }

    /**
     * Get the builder type for a collection.
     */
    private fun buildCollectionBuilderType(prop: BuilderPropertyInfo): String {
        // A star projection has no type, so that argument is emitted as "*".
        val typeArgs = prop.type.arguments.map { arg ->
            arg.type?.resolve()?.let { toTypeName(it) } ?: "*"
        }

        // LIST and SET read one type argument and MAP reads two. KIMERA_MAP is emitted without
        // type arguments.
        return when (prop.collectionType) {
            CollectionType.LIST -> "PersistentList.Builder<${typeArgs[0]}>"
            CollectionType.SET -> "PersistentSet.Builder<${typeArgs[0]}>"
            CollectionType.MAP -> "PersistentMap.Builder<${typeArgs[0]}, ${typeArgs[1]}>"
            CollectionType.KIMERA_MAP -> "PersistentKimeraMap.Builder"
            // A property without a collection type fails processing here.
            null -> error("Not a collection")
        }
    }

    /**
     * Generate the mutate function.
     */
    private fun generateMutateFunction(className: String, properties: List<BuilderPropertyInfo>): String {
        return buildString {
            appendLine("/**")
            appendLine(" * Creates a mutated copy of this [$className] by applying [block] to a builder.")
            appendLine(" *")
            appendLine(" * Example:")
            appendLine(" * ```")
            appendLine(" * val updated = obj.mutate {")
            appendLine(" *     // Modify properties here")
            appendLine(" * }")
            appendLine(" * ```")
            appendLine(" */")
            // Being inline, block is inlined at the call site. The receiver is copied into a
            // builder and a new instance is returned.
            appendLine("inline fun $className.mutate(block: ${className}Builder.() -> Unit): $className {")
            appendLine("    val builder = ${className}Builder.from(this)")
            appendLine("    builder.block()")
            appendLine("    return builder.build()")
            appendLine("}")
        }
    }

    /**
     * Generate nested map collection fields.
     * Dispatches to appropriate generator based on value collection type.
     */
    private fun generateNestedMapCollectionFields(prop: BuilderPropertyInfo, className: String): String {
        return buildString {
            val typeStr = toTypeName(prop.type)

            // Both keyType and nestedCollectionValue must be set for nested map properties, or
            // this throws.
            val keyTypeStr = toTypeName(prop.keyType!!)
            val valueInfo = prop.nestedCollectionValue!!
            val innerElementTypeStr = toTypeName(valueInfo.innerElementType)

            // Common variables used by both map-of-list and map-of-map
            val propNameSingular = singularize(prop.name)
            val propNameCapitalized = propNameSingular.replaceFirstChar { it.uppercase() }
            // The same context class name is passed to both the map-of-list and the map-of-map
            // generators.
            val listContextClassName = "${propNameCapitalized}ListContext"

            // Inner builder class: simple name of the manual builder, or the generated <Type>Builder
            val innerBuilderClass = valueInfo.innerElementManualBuilder?.substringAfterLast('.')
                ?: if (valueInfo.innerElementHasBuilder) {
                    val elementTypeName = valueInfo.innerElementType.declaration.simpleName.asString()
                    "${elementTypeName}Builder"
                } else null

            // Parameter name derived from the element type name without its "State" suffix
            val inferredInnerParamName = if (innerBuilderClass != null) {
                // For example, an element type named ItemState gives the parameter name "item".
                valueInfo.innerElementType.declaration.simpleName.asString()
                    .removeSuffix("State")
                    .replaceFirstChar { it.lowercase() }
            } else {
                "item" // Default for simple types
            }

            // Dispatch based on value collection type
            when (valueInfo.valueCollectionType) {
                CollectionType.LIST -> {
                    generateMapOfListFields(
                        this,
                        prop,
                        className,
                        keyTypeStr,
                        innerElementTypeStr,
                        innerBuilderClass,
                        propNameSingular,
                        listContextClassName,
                        inferredInnerParamName,
                        typeStr
                    )
                }

                CollectionType.MAP -> {
                    // innerKeyType is needed only when the map values are themselves maps.
                    val innerKeyTypeStr = toTypeName(valueInfo.innerKeyType!!)

                    generateMapOfMapFields(
                        this,
                        prop,
                        className,
                        keyTypeStr,
                        innerKeyTypeStr,
                        innerElementTypeStr,
                        innerBuilderClass,
                        propNameSingular,
                        listContextClassName,
                        inferredInnerParamName,
                        typeStr
                    )
                }

                else -> {
                    // Not a nested collection: nothing to generate
                }
            }
        }
    }
}
