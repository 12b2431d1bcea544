package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.Modifier

class BuilderProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger
) : SymbolProcessor {

    /**
     * Set at the start of each round that finds annotated classes and read by isBuilderType, so
     * nested-builder detection only knows the types annotated in the latest such round.
     */
    private lateinit var builderAnnotatedTypes: Set<String>

    companion object {
        private const val BUILDER_ANNOTATION = "tech.callabex.optik.core.Builder"
    }

    override fun process(resolver: Resolver): List<KSAnnotated> {
        val builderSymbols = resolver.getSymbolsWithAnnotation(BUILDER_ANNOTATION)
        val annotatedClasses = builderSymbols.filterIsInstance<KSClassDeclaration>().toList()

        // Returning here leaves builderAnnotatedTypes from the previous round (or still
        // uninitialized), which is harmless only because no class is processed afterwards.
        if (annotatedClasses.isEmpty()) {
            return emptyList()
        }

        // Classes without a qualified name are dropped, so they are never treated as nested
        // builders.
        builderAnnotatedTypes = annotatedClasses
            .mapNotNull { it.qualifiedName?.asString() }
            .toSet()

        // Each class is handled separately so one failure logs an error against that class and the
        // rest still generate.
        annotatedClasses.forEach { classDecl ->
            try {
                processClass(classDecl, resolver)
            } catch (e: Exception) {
                logger.error("Error processing ${classDecl.simpleName.asString()}: ${e.message}", classDecl)
            }
        }

        // Nothing is deferred, so no symbol is revisited in a later round.
        return emptyList()
    }

    private fun processClass(classDecl: KSClassDeclaration, resolver: Resolver) {
        if (!validateClass(classDecl)) return

        val properties = extractProperties(classDecl, resolver)
        val hasCompanion = hasCompanionObject(classDecl)
        val generatedCode = generateBuilderFile(classDecl, properties, hasCompanion)

        val packageName = classDecl.packageName.asString()
        val className = classDecl.simpleName.asString()
        // For a class Person this gives "Person.builder".
        val fileName = "$className.builder"

        // A declaration with no source file throws here; the exception reaches the catch in
        // process and is logged.
        writeGeneratedFile(packageName, fileName, generatedCode, classDecl.containingFile!!)
    }

    private fun validateClass(classDecl: KSClassDeclaration): Boolean {
        if (Modifier.DATA !in classDecl.modifiers) {
            logger.error("@Builder requires a data class", classDecl)
            return false
        }

        val primaryConstructor = classDecl.primaryConstructor
        if (primaryConstructor == null) {
            logger.error("@Builder requires a primary constructor", classDecl)
            return false
        }

        return true
    }

    private fun extractProperties(classDecl: KSClassDeclaration, resolver: Resolver): List<BuilderPropertyInfo> {
        val classProperties = classDecl.getAllProperties().associateBy { it.simpleName.asString() }
        // Non-null because validateClass already rejected classes without a primary constructor.
        val primaryConstructor = classDecl.primaryConstructor!!

        return primaryConstructor.parameters.mapNotNull { param ->
            val paramName = param.name!!.asString()
            val property = classProperties[paramName]

            // Private properties get no builder entry, but a parameter with no matching property
            // is still kept.
            if (property != null && Modifier.PRIVATE in property.modifiers) {
                return@mapNotNull null
            }

            val type = param.type.resolve()
            val (isCollection, collectionType) = classifyCollectionType(type)
            val isNestedBuilder = isBuilderType(type)
            val manualBuilderClass = extractManualBuilderClass(type)

            // For a list the element is type argument 0; for a map it is the value, argument 1,
            // and the key is never checked for a builder.
            val elementHasBuilder = when (collectionType) {
                CollectionType.LIST -> type.arguments.firstOrNull()?.type?.resolve()?.let { isBuilderType(it) } ?: false
                CollectionType.MAP -> type.arguments.getOrNull(1)?.type?.resolve()?.let { isBuilderType(it) } ?: false
                else -> false
            }

            val elementManualBuilder = when (collectionType) {
                CollectionType.LIST -> type.arguments.firstOrNull()?.type?.resolve()?.let { extractManualBuilderClass(it) }
                CollectionType.MAP -> type.arguments.getOrNull(1)?.type?.resolve()?.let { extractManualBuilderClass(it) }
                else -> null
            }

            val elementType = when (collectionType) {
                CollectionType.LIST -> type.arguments.firstOrNull()?.type?.resolve()
                CollectionType.MAP -> type.arguments.getOrNull(1)?.type?.resolve()
                else -> null
            }

            val keyType = if (collectionType == CollectionType.MAP) type.arguments.firstOrNull()?.type?.resolve() else null

            // Only looked at when the map value has no builder of either kind, and only one level
            // deep: a map of lists of lists records just the outer list.
            val nestedCollectionValue = if (collectionType == CollectionType.MAP && !elementHasBuilder && elementManualBuilder == null) {
                val valueType = type.arguments.getOrNull(1)?.type?.resolve()
                if (valueType != null) {
                    val (valueIsCollection, valueCollType) = classifyCollectionType(valueType)
                    if (valueIsCollection && valueCollType != null) {
                        when (valueCollType) {
                            CollectionType.LIST -> {
                                val innerElementType = valueType.arguments.firstOrNull()?.type?.resolve()
                                if (innerElementType != null) {
                                    NestedCollectionValueInfo(
                                        collectionType = CollectionType.LIST,
                                        keyType = null,
                                        elementType = innerElementType,
                                        elementHasBuilder = isBuilderType(innerElementType),
                                        elementManualBuilder = extractManualBuilderClass(innerElementType)
                                    )
                                } else null
                            }
                            CollectionType.MAP -> {
                                val innerKeyType = valueType.arguments.firstOrNull()?.type?.resolve()
                                val innerElementType = valueType.arguments.getOrNull(1)?.type?.resolve()
                                // The inner key may stay null; only the inner value type is
                                // required.
                                if (innerElementType != null) {
                                    NestedCollectionValueInfo(
                                        collectionType = CollectionType.MAP,
                                        keyType = innerKeyType,
                                        elementType = innerElementType,
                                        elementHasBuilder = isBuilderType(innerElementType),
                                        elementManualBuilder = extractManualBuilderClass(innerElementType)
                                    )
                                } else null
                            }
                            else -> null
                        }
                    } else null
                } else null
            } else null

            BuilderPropertyInfo(
                name = paramName,
                type = type,
                isCollection = isCollection,
                collectionType = collectionType,
                isNestedBuilder = isNestedBuilder,
                elementHasBuilder = elementHasBuilder,
                elementType = elementType,
                keyType = keyType,
                manualBuilderClass = manualBuilderClass,
                elementManualBuilder = elementManualBuilder,
                nestedCollectionValue = nestedCollectionValue
            )
        }
    }

    private fun isBuilderType(type: KSType): Boolean {
        val qualifiedName = type.declaration.qualifiedName?.asString()
        // A null name gives false, since the set holds no nulls.
        return qualifiedName in builderAnnotatedTypes
    }

}
