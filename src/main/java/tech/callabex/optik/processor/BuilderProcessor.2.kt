package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType

class BuilderProcessor : SymbolProcessor {

    /**
     * Find the builder class named by a @ManualBuilder annotation on the type's class.
     * Returns its fully qualified name, or null if there is none.
     */
    private fun extractManualBuilderClass(type: KSType): String? {
        // Type aliases, type parameters and other non-class declarations yield null.
        val classDecl = type.declaration as? KSClassDeclaration ?: return null
        val annotation = classDecl.annotations.find {
            // Only the short name is compared, so an annotation named ManualBuilder from any
            // package matches.
            it.shortName.asString() == "ManualBuilder"
        } ?: return null

        val builderClassArg = annotation.arguments.find { it.name?.asString() == "builderClass" }
        // If the argument is missing or does not resolve to a KSType, the result is null, as if
        // there were no annotation.
        val builderType = builderClassArg?.value as? KSType ?: return null

        return builderType.declaration.qualifiedName?.asString()
    }

    /**
     * Check if a type is a persistent collection and extract collection type info.
     * Returns: (isCollection, collectionType)
     */
    private fun classifyCollectionType(type: KSType): Pair<Boolean, CollectionType?> {
        // Only the declaration is compared, so type arguments and nullability do not affect the
        // result. PersistentList<Int>? still maps to LIST.
        val typeName = type.declaration.qualifiedName?.asString()
        return when (typeName) {
            "kotlinx.collections.immutable.PersistentList" -> true to CollectionType.LIST
            "kotlinx.collections.immutable.PersistentMap" -> true to CollectionType.MAP
            "kotlinx.collections.immutable.PersistentSet" -> true to CollectionType.SET
            "tech.callabex.kimera.PersistentKimeraMap" -> true to CollectionType.KIMERA_MAP
            else -> false to null
        }
    }

    /**
     * Check if a class declares a companion object
     */
    private fun hasCompanionObject(classDecl: KSClassDeclaration): Boolean {
        // Only declarations nested directly in the class are checked.
        return classDecl.declarations
            .filterIsInstance<KSClassDeclaration>()
            .any { it.isCompanionObject }
    }

    /**
     * Generate the complete builder file with its imports.
     * Generation order is: builder class, then mutate function.
     */
    private fun generateBuilderFile(
        classDecl: KSClassDeclaration,
        properties: List<BuilderPropertyInfo>,
        hasCompanion: Boolean,
    ): String {
        val packageName = classDecl.packageName.asString()
        val className = classDecl.simpleName.asString()

        // Collect all required imports upfront from property info
        val imports = collectRequiredImports(properties, packageName)

        val content = buildString {
            // Package
            appendLine("package $packageName")
            appendLine()

            // Imports
            imports.forEach { appendLine("import $it") }
            // The blank line after the imports is written only when there are imports, so no
            // second empty line follows the package line.
            if (imports.isNotEmpty()) appendLine()

            append(generateBuilderClass(className, properties))
            appendLine()

            // Mutate function for this class
            append(generateMutateFunction(className, properties))
        }

        return content
    }

    /**
     * Collect all required imports from property info upfront.
     * Uses property metadata rather than parsing generated strings.
     * Only includes builder imports for types in other packages.
     */
    private fun collectRequiredImports(
        properties: List<BuilderPropertyInfo>,
        currentPackage: String,
    ): Set<String> {
        // A set, so a type used by several properties is imported only once. The order of the
        // imports follows insertion order.
        val imports = mutableSetOf<String>()

        properties.forEach { prop ->
            // Collection imports
            if (prop.isCollection) {
                when (prop.collectionType) {
                    CollectionType.LIST -> imports.add("kotlinx.collections.immutable.PersistentList")
                    CollectionType.MAP -> imports.add("kotlinx.collections.immutable.PersistentMap")
                    CollectionType.SET -> imports.add("kotlinx.collections.immutable.PersistentSet")
                    CollectionType.KIMERA_MAP -> imports.add("tech.callabex.kimera.PersistentKimeraMap")
                    null -> {}
                }
            }

            // Manual builder class import for the property type
            prop.manualBuilderClass?.let { builderClass ->
                val builderPkg = builderClass.substringBeforeLast('.', "")
                if (builderPkg.isNotEmpty() && builderPkg != currentPackage) {
                    imports.add(builderClass)
                }
            }

            // Element manual builder import (for collections with @ManualBuilder element)
            prop.elementManualBuilder?.let { builderClass ->
                val builderPkg = builderClass.substringBeforeLast('.', "")
                if (builderPkg.isNotEmpty() && builderPkg != currentPackage) {
                    imports.add(builderClass)
                }
            }

            // For nested builders, add import if in different package
            if (prop.isNestedBuilder && !prop.isCollection) {
                val decl = prop.type.declaration
                val typePkg = decl.packageName.asString()
                val typeSimpleName = decl.simpleName.asString()
                if (typePkg.isNotEmpty() && typePkg != currentPackage) {
                    imports.add("$typePkg.${typeSimpleName}Builder")
                }
            }

            // Element builder import for collections
            if (prop.elementHasBuilder && prop.elementType != null) {
                val decl = prop.elementType.declaration
                val elemPkg = decl.packageName.asString()
                val elemSimpleName = decl.simpleName.asString()
                if (elemPkg.isNotEmpty() && elemPkg != currentPackage) {
                    imports.add("$elemPkg.${elemSimpleName}Builder")
                }
            }

            // Nested collection value type imports (e.g., FormA for PersistentMap<Id, PersistentList<FormA>>)
            prop.nestedCollectionValue?.let { nestedValue ->
                // Nested collection type import
                when (nestedValue.valueCollectionType) {
                    CollectionType.LIST -> imports.add("kotlinx.collections.immutable.PersistentList")
                    CollectionType.MAP -> imports.add("kotlinx.collections.immutable.PersistentMap")
                    else -> {}
                }
                nestedValue.innerElementManualBuilder?.let { builderClass ->
                    val builderPkg = builderClass.substringBeforeLast('.', "")
                    if (builderPkg.isNotEmpty() && builderPkg != currentPackage) {
                        imports.add(builderClass)
                    }
                }
                // Inner element import if it has builder
                if (nestedValue.innerElementHasBuilder) {
                    val decl = nestedValue.innerElementType.declaration
                    val innerPkg = decl.packageName.asString()
                    val innerName = decl.simpleName.asString()
                    if (innerPkg.isNotEmpty() && innerPkg != currentPackage) {
                        imports.add("$innerPkg.${innerName}Builder")
                    }
                }
                // Also add imports for element and key types
                collectTypeImports(nestedValue.innerElementType, imports, currentPackage)
                nestedValue.innerKeyType?.let { keyType ->
                    collectTypeImports(keyType, imports, currentPackage)
                }
            }

            // Property type and type argument imports using shared helper
            collectTypeImports(prop.type, imports, currentPackage)
        }

        return imports
    }

    /**
     * Collect imports for a type, recursively handling type arguments.
     * Uses KSType to get package directly without parsing strings.
     */
    private fun collectTypeImports(type: KSType, imports: MutableSet<String>, currentPackage: String) {
        // Local or anonymous declarations have no qualified name and are not imported, but their
        // type arguments are still visited.
        val qualifiedName = type.declaration.qualifiedName?.asString()
        val packageName = type.declaration.packageName.asString()

        // Only add import if it's a specific type in a different package that is not auto-imported
        if (qualifiedName != null && packageName.isNotEmpty() && packageName != currentPackage) {
            // Types in package kotlin or any kotlin.* subpackage get no import; kotlinx packages
            // still do, since their names never start with "kotlin.".
            val isAutoImported = packageName == "kotlin" ||
                packageName.startsWith("kotlin.") && !packageName.startsWith("kotlinx")
            if (!isAutoImported) {
                imports.add(qualifiedName)
            }
        }

        // Recurse into type arguments (e.g., String in Id<String, BusinessAccountId>)
        type.arguments.forEach { arg ->
            arg.type?.resolve()?.let { argType ->
                collectTypeImports(argType, imports, currentPackage)
            }
        }
    }
}
