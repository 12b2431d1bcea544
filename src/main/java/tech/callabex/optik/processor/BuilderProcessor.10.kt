package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSFile
import com.google.devtools.ksp.symbol.KSType

class BuilderProcessor(
    private val codeGenerator: CodeGenerator,
) : SymbolProcessor {

    /**
     * Renders only simple names, so package qualifiers are dropped and the generated file must
     * import them.
     */
    private fun KSType.toTypeName(): String {
        val baseType = declaration.simpleName.asString()
        val typeArgs = arguments

        if (typeArgs.isEmpty()) {
            return if (isMarkedNullable) "$baseType?" else baseType
        }

        // A star projection has no type, so it is rendered as "*".
        val argsString = typeArgs.joinToString(", ") { arg ->
            arg.type?.resolve()?.toTypeName() ?: "*"
        }
        val fullType = "$baseType<$argsString>"
        return if (isMarkedNullable) "$fullType?" else fullType
    }

    private fun singularize(plural: String): String {
        return when {
            // Order matters: "ies" and "ses" must be tested before the shorter "es" and "s"
            // suffixes, e.g. "categories" -> "category", "addresses" -> "address", "boxes" ->
            // "box", "tags" -> "tag"; a name without a trailing "s" gets "Item" appended, so
            // "data" -> "dataItem".
            plural.endsWith("ies") -> plural.dropLast(3) + "y"
            plural.endsWith("ses") -> plural.dropLast(2)
            plural.endsWith("es") -> plural.dropLast(2)
            plural.endsWith("s") -> plural.dropLast(1)
            else -> plural + "Item"
        }
    }

    private fun writeGeneratedFile(
        packageName: String,
        fileName: String,
        content: String,
        originatingFile: KSFile,
    ) {
        val file = codeGenerator.createNewFile(
            dependencies = Dependencies(true, originatingFile),
            packageName = packageName,
            fileName = fileName,
            extensionName = "kt"
        )
        file.writer(Charsets.UTF_8).buffered(8192).use { it.write(content) }
    }

    private fun buildNestedMapCollectionBuildExpression(prop: BuilderPropertyInfo): String {
        // Callers must only pass properties with a nested collection value, or this throws.
        val nestedInfo = prop.nestedCollectionValue!!
        val hasBuilder = nestedInfo.innerElementHasBuilder || nestedInfo.innerElementManualBuilder != null

        return if (hasBuilder) {
            // Value elements have builders - need to build them
            when (nestedInfo.valueCollectionType) {
                CollectionType.LIST -> {
                    """
                    run {
                        if (_${prop.name}Builder != null) {
                            _${prop.name}Builder!!.build()
                        } else {
                            var result = _${prop.name}Base
                            for ((key, indexBuilders) in _${prop.name}SparseBuilders) {
                                var list = result[key] ?: continue
                                for ((index, builder) in indexBuilders) {
                                    list = list.set(index, builder.build())
                                }
                                result = result.put(key, list)
                            }
                            result
                        }
                    }
                """.trimIndent().prependIndent("        ")
                }
                CollectionType.MAP -> {
                    """
                    run {
                        if (_${prop.name}Builder != null) {
                            _${prop.name}Builder!!.build()
                        } else {
                            var result = _${prop.name}Base
                            for ((outerKey, innerBuilders) in _${prop.name}SparseBuilders) {
                                var innerMap = result[outerKey] ?: continue
                                for ((innerKey, builder) in innerBuilders) {
                                    innerMap = innerMap.put(innerKey, builder.build())
                                }
                                result = result.put(outerKey, innerMap)
                            }
                            result
                        }
                    }
                """.trimIndent().prependIndent("        ")
                }
                else -> "_${prop.name}Builder?.build() ?: _${prop.name}Base"
            }
        } else {
            // Value elements don't have builders
            "_${prop.name}Builder?.build() ?: _${prop.name}Base"
        }
    }
}
