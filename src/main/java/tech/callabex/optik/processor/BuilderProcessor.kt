/*
 * Generates a Kotlin source file for each data class marked with the Builder annotation, as a KSP
 * symbol processor. The file holds a mutable `<Name>Builder` class and an inline `mutate`
 * extension. `process` collects the annotated classes of a round and records their qualified names
 * in `builderAnnotatedTypes` before handling any class, because `isBuilderType` reads that set.
 * For each class, `processClass` validates it and calls `extractProperties`, which turns each
 * primary-constructor parameter into a `BuilderPropertyInfo`. `generateBuilderFile` then turns
 * that list into text (imports, builder class, mutate function), and `writeGeneratedFile` writes
 * it. In the generated code, each complex property keeps an unchanged base value, a builder
 * created on first use and, for collections of builder-capable elements, sparse per-element
 * builders that are folded into the base when the whole-collection builder is first read or when
 * build() runs.
 */
package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFile
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.Modifier

/**
 * Handles each annotated class on its own within a round. A failure is logged on that class rather
 * than thrown, so the remaining classes of the round are still generated.
 */
class BuilderProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger
) : SymbolProcessor {

    /**
     * Set at the start of each round that finds annotated classes and read by isBuilderType, which
     * also reads the annotation itself, for types annotated in other rounds, files or libraries.
     */
    private lateinit var builderAnnotatedTypes: Set<String>

    companion object {
        // The fully qualified annotation name serves two purposes: looking up annotated symbols in
        // the round, and recognising the same annotation on other types in isBuilderType.
        private const val BUILDER_ANNOTATION = "tech.callabex.optik.core.Builder"
    }

    /**
     * Returning an empty list defers no symbols to a later round, so every annotated class is
     * handled in the round where it is first seen.
     */
    override fun process(resolver: Resolver): List<KSAnnotated> {
        val builderSymbols = resolver.getSymbolsWithAnnotation(BUILDER_ANNOTATION)
        // Annotated functions or properties are dropped here, since only class declarations can
        // get a builder. toList materialises the sequence because it is traversed twice below,
        // once to collect names and once to process classes.
        val annotatedClasses = builderSymbols.filterIsInstance<KSClassDeclaration>().toList()

        // When a round finds nothing, builderAnnotatedTypes keeps its previous value or stays
        // uninitialised. Nothing reads it in that case, because no class is processed.
        if (annotatedClasses.isEmpty()) {
            return emptyList()
        }

        // This must be assigned before the first processClass call. For example, when Order and
        // LineItem are both annotated in one round, Order's `PersistentList<LineItem>` property is
        // classified as a sparse builder collection through this set. Classes without a qualified
        // name, such as local classes, are left out by mapNotNull.
        builderAnnotatedTypes = annotatedClasses
            .mapNotNull { it.qualifiedName?.asString() }
            .toSet()

        // Each class gets its own try block. An exception from any step, including the `!!` on a
        // missing containing file or an error() in a helper, is reported against that class and
        // the loop continues.
        annotatedClasses.forEach { classDecl ->
            try {
                processClass(classDecl, resolver)
            } catch (e: Exception) {
                // logger.error makes the KSP run fail even though processing continues. A null
                // exception message is printed as "null".
                logger.error("Error processing ${classDecl.simpleName.asString()}: ${e.message}", classDecl)
            }
        }

        return emptyList()
    }

    /**
     * Runs the pipeline for one class in a fixed order: validate, extract property metadata,
     * render the text, then write it. Nothing is written when validation fails.
     */
    private fun processClass(classDecl: KSClassDeclaration, resolver: Resolver) {
        if (!validateClass(classDecl)) return

        val properties = extractProperties(classDecl, resolver)
        val hasCompanion = hasCompanionObject(classDecl)
        val generatedCode = generateBuilderFile(classDecl, properties, hasCompanion)

        val packageName = classDecl.packageName.asString()
        val className = classDecl.simpleName.asString()
        // Together with the "kt" extension in writeGeneratedFile, a class Order gives the file
        // Order.builder.kt, in Order's own package. This lets the generated code name Order by its
        // simple name.
        val fileName = "$className.builder"

        // The source file is passed as the originating input for KSP's incremental bookkeeping. A
        // declaration without a containing file makes the `!!` throw, and process catches and logs
        // that.
        writeGeneratedFile(packageName, fileName, generatedCode, classDecl.containingFile!!)
    }

    /**
     * Each failing check logs an error on the class and stops at the first failure, so only one
     * message is reported per invalid class.
     */
    private fun validateClass(classDecl: KSClassDeclaration): Boolean {
        if (Modifier.DATA !in classDecl.modifiers) {
            logger.error("@Builder requires a data class", classDecl)
            return false
        }

        if (classDecl.primaryConstructor == null) {
            logger.error("@Builder requires a primary constructor", classDecl)
            return false
        }

        return true
    }

    /**
     * Produces one entry per primary-constructor parameter, in declaration order. That order is
     * the order of the emitted builder constructor parameters, body fields, from() arguments and
     * build() arguments.
     */
    private fun extractProperties(classDecl: KSClassDeclaration, resolver: Resolver): List<BuilderPropertyInfo> {
        // getAllProperties also includes inherited properties. Matching is done by simple name, so
        // a constructor parameter is paired with the property of the same name.
        val classProperties = classDecl.getAllProperties().associateBy { it.simpleName.asString() }
        val primaryConstructor = classDecl.primaryConstructor!!

        // mapNotNull lets a parameter be skipped by returning null from the lambda.
        return primaryConstructor.parameters.mapNotNull { param ->
            val paramName = param.name!!.asString()
            val property = classProperties[paramName]

            // Private properties are left out of the builder entirely, because the generated
            // from() reads `source.<name>` from outside the class. build() then passes no argument
            // for that parameter.
            if (property != null && Modifier.PRIVATE in property.modifiers) {
                return@mapNotNull null
            }

            // The resolved type carries nullability and type arguments. Both are used later by
            // toTypeName when the type is written into generated code.
            val type = param.type.resolve()
            // Classification depends only on the declaration's qualified name. For example,
            // `PersistentList<Foo>?` still counts as a LIST, while `List<Foo>` is not a collection
            // and becomes a plain var field.
            val (isCollection, collectionType) = classifyCollectionType(type)
            // This is computed for collections too. The generators that use it also check
            // isCollection, because a persistent collection type never carries the annotation
            // itself.
            val isNestedBuilder = isBuilderType(type)
            val manualBuilderClass = extractManualBuilderClass(type)

            // A LIST's element is its first type argument, and a MAP's element is its value, the
            // second type argument. SET and KIMERA_MAP never get element builders. A star
            // projection has a null type and gives false here.
            val elementHasBuilder = when (collectionType) {
                CollectionType.LIST -> type.arguments.firstOrNull()?.type?.resolve()?.let { isBuilderType(it) } ?: false
                CollectionType.MAP -> type.arguments.getOrNull(1)?.type?.resolve()?.let { isBuilderType(it) } ?: false
                else -> false
            }

            // Mirrors the previous step for @ManualBuilder elements. A property can end up with
            // both a generated and a manual element builder; in the builder class body the
            // generated-builder branch is tested first.
            val elementManualBuilder = when (collectionType) {
                CollectionType.LIST -> type.arguments.firstOrNull()?.type?.resolve()?.let { extractManualBuilderClass(it) }
                CollectionType.MAP -> type.arguments.getOrNull(1)?.type?.resolve()?.let { extractManualBuilderClass(it) }
                else -> null
            }

            // The element type is kept for LIST and MAP only. It is used to name the element
            // builder and to write element type strings in the generated code.
            val elementType = when (collectionType) {
                CollectionType.LIST -> type.arguments.firstOrNull()?.type?.resolve()
                CollectionType.MAP -> type.arguments.getOrNull(1)?.type?.resolve()
                else -> null
            }

            // The key type is the first argument of a MAP. It stays null for every other kind, and
            // the map generators dereference it with `!!`.
            val keyType = if (collectionType == CollectionType.MAP) type.arguments.firstOrNull()?.type?.resolve() else null

            // The extra nesting level is inspected only for maps whose value type has no builder
            // of its own. For example, `PersistentMap<Id, PersistentList<FormA>>` gives a LIST
            // descriptor for FormA. SET or KIMERA_MAP values, non-collection values and
            // unresolvable inner elements give null, and such a map is then handled as a regular
            // collection.
            val nestedCollectionValue = if (collectionType == CollectionType.MAP && !elementHasBuilder && elementManualBuilder == null) {
                val valueType = type.arguments.getOrNull(1)?.type?.resolve()
                if (valueType != null) {
                    val (valueIsCollection, valueCollType) = classifyCollectionType(valueType)
                    if (valueIsCollection && valueCollType != null) {
                        when (valueCollType) {
                            CollectionType.LIST -> {
                                val innerElementType = valueType.arguments.firstOrNull()?.type?.resolve()
                                if (innerElementType != null) {
                                    // For `PersistentMap<Id, PersistentList<FormA>>` with FormA
                                    // annotated, this yields LIST, innerKeyType null,
                                    // innerElementType FormA and innerElementHasBuilder true.
                                    NestedCollectionValueInfo(
                                        valueCollectionType = CollectionType.LIST,
                                        innerKeyType = null,
                                        innerElementType = innerElementType,
                                        innerElementHasBuilder = isBuilderType(innerElementType),
                                        innerElementManualBuilder = extractManualBuilderClass(innerElementType)
                                    )
                                } else null
                            }
                            CollectionType.MAP -> {
                                // For a map-of-map value, a star-projected inner key resolves to
                                // null here. It is still recorded, and
                                // generateNestedMapCollectionFields later dereferences it with
                                // `!!`.
                                val innerKeyType = valueType.arguments.firstOrNull()?.type?.resolve()
                                val innerElementType = valueType.arguments.getOrNull(1)?.type?.resolve()
                                if (innerElementType != null) {
                                    NestedCollectionValueInfo(
                                        valueCollectionType = CollectionType.MAP,
                                        innerKeyType = innerKeyType,
                                        innerElementType = innerElementType,
                                        innerElementHasBuilder = isBuilderType(innerElementType),
                                        innerElementManualBuilder = extractManualBuilderClass(innerElementType)
                                    )
                                } else null
                            }
                            else -> null
                        }
                    } else null
                } else null
            } else null

            // Every field of the descriptor is derived above from the one resolved parameter type.
            // Nothing here looks at the class beyond that type.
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

    /**
     * A type counts as builder-capable when either of two tests passes. The first is membership in
     * this round's annotated set. The second is an annotation whose short name is "Builder" and
     * whose resolved type is BUILDER_ANNOTATION; this covers classes from libraries or earlier
     * rounds. The short-name test comes first so that only likely candidates are resolved.
     * Nullability is ignored, so `Address?` counts as well.
     */
    private fun isBuilderType(type: KSType): Boolean {
        val qualifiedName = type.declaration.qualifiedName?.asString()
        return qualifiedName in builderAnnotatedTypes || type.declaration.annotations.any {
            it.shortName.asString() == "Builder" &&
                it.annotationType.resolve().declaration.qualifiedName?.asString() == BUILDER_ANNOTATION
        }
    }

    /**
     * Find the builder class named by a @ManualBuilder annotation on the type's class.
     * Returns its fully qualified name, or null if there is none.
     */
    private fun extractManualBuilderClass(type: KSType): String? {
        // Type parameters and other non-class declarations cannot carry the annotation here, so
        // they return null.
        val classDecl = type.declaration as? KSClassDeclaration ?: return null
        // The match uses only the short name, so any annotation called ManualBuilder is accepted,
        // whatever its package.
        val annotation = classDecl.annotations.find {
            it.shortName.asString() == "ManualBuilder"
        } ?: return null

        val builderClassArg = annotation.arguments.find { it.name?.asString() == "builderClass" }
        // In KSP, a class-literal argument arrives as a KSType. Any other value shape returns
        // null, and the property is then treated as having no manual builder.
        val builderType = builderClassArg?.value as? KSType ?: return null

        // The full name is used only to decide on an import. The generated code refers to the
        // builder by its simple name.
        return builderType.declaration.qualifiedName?.asString()
    }

    /**
     * Check if a type is a persistent collection and extract collection type info.
     * Returns: (isCollection, collectionType)
     */
    private fun classifyCollectionType(type: KSType): Pair<Boolean, CollectionType?> {
        // Only these exact interface names are recognised. Implementations of them, and read-only
        // or mutable standard collections, fall through to the non-collection case.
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
        // Only direct member class declarations are inspected, and a companion object is one of
        // them.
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
        // The generated file shares the class's package. Because of that, references to the class,
        // and to builders of same-package types, need no import.
        val packageName = classDecl.packageName.asString()
        val className = classDecl.simpleName.asString()

        // Collect all required imports upfront from property info
        val imports = collectRequiredImports(properties, packageName)

        // The text is laid out as the package line, a blank line, the imports, the builder class,
        // a blank line and the mutate function.
        return buildString {
            // Package
            appendLine("package $packageName")
            appendLine()

            // Imports
            imports.forEach { appendLine("import $it") }
            // The blank separator line is written only when there is at least one import, so an
            // import-free file has no doubled blank line.
            if (imports.isNotEmpty()) appendLine()

            append(generateBuilderClass(className, properties))
            appendLine()

            // Mutate function for this class
            append(generateMutateFunction(className, properties))
        }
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
        // mutableSetOf keeps insertion order and drops duplicates. This matters because several
        // properties, and the recursive type walk at the end, often add the same names.
        val imports = mutableSetOf<String>()

        properties.forEach { prop ->
            // Collection imports
            if (prop.isCollection) {
                // The generated code names PersistentList.Builder, PersistentMap.Builder and
                // similar types, so the collection interface is imported even when the property
                // type alone would add it later.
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
                // With an empty default, substringBeforeLast gives "" for a name without a dot.
                // Such a builder class gets no import, and neither does one in the current
                // package. For example, "a.b.FooEditor" gives "a.b".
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
                // The builder name is derived the way this processor names its own output:
                // `<SimpleName>Builder` in the type's package. A nested Address from package geo
                // therefore gets the import "geo.AddressBuilder".
                val decl = prop.type.declaration
                val typePkg = decl.packageName.asString()
                val typeSimpleName = decl.simpleName.asString()
                if (typePkg.isNotEmpty() && typePkg != currentPackage) {
                    imports.add("$typePkg.${typeSimpleName}Builder")
                }
            }

            // Element builder import for collections
            if (prop.elementHasBuilder && prop.elementType != null) {
                // Two imports are needed for collection elements. The sparse LIST and MAP
                // generated code calls the element's `mutate` extension in builder mode, and the
                // element's package is where that top-level function is emitted.
                val decl = prop.elementType.declaration
                val elemPkg = decl.packageName.asString()
                val elemSimpleName = decl.simpleName.asString()
                if (elemPkg.isNotEmpty() && elemPkg != currentPackage) {
                    imports.add("$elemPkg.${elemSimpleName}Builder")
                    imports.add("$elemPkg.mutate")
                }
            }

            // Nested collection value type imports (e.g., FormA for PersistentMap<Id, PersistentList<FormA>>)
            prop.nestedCollectionValue?.let { nestedValue ->
                // Nested collection type import
                when (nestedValue.valueCollectionType) {
                    // Only LIST and MAP can reach this point, because extractProperties builds
                    // nested descriptors only for those two kinds.
                    CollectionType.LIST -> imports.add("kotlinx.collections.immutable.PersistentList")
                    CollectionType.MAP -> imports.add("kotlinx.collections.immutable.PersistentMap")
                    else -> {}
                }
                // The inner element's manual builder is called by simple name in the context
                // class, so it needs an import when it lives in another package.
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
        // Local or anonymous types have no qualified name and are skipped. Types in the root
        // package have an empty package name and need no import.
        val qualifiedName = type.declaration.qualifiedName?.asString()
        val packageName = type.declaration.packageName.asString()

        // Only add import if it's a specific type in a different package that is not auto-imported
        if (qualifiedName != null && packageName.isNotEmpty() && packageName != currentPackage) {
            // Types of the default-imported packages get no import; any other kotlin.*
            // subpackage, such as kotlin.time, and kotlinx packages still do.
            val isAutoImported = packageName in DEFAULT_IMPORTED_PACKAGES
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
    appendLine("class ${className}Builder internal constructor(")
    properties.forEachIndexed { index, prop ->
      val comma = if (index < properties.size - 1) "," else ""
      when {
        // These three branches emit identical text. They differ only in which body generator later
        // picks the property up.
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
    // from() is the only entry point that fills the builder. Every complex property starts as its
    // base, with no pending builders, and source values are passed through as they are.
    appendLine("    companion object {")
    appendLine("        /**")
    appendLine("         * Creates a builder from an existing [$className] instance.")
    appendLine("         */")
    appendLine("        fun from(source: $className): ${className}Builder = ${className}Builder(")
    properties.forEachIndexed { index, prop ->
      val comma = if (index < properties.size - 1) "," else ""
      // The branch test must match the constructor's: any property given a `_<name>Base` parameter
      // above must be passed by that name here, or the named argument would not exist.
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
    // build() calls the data class constructor with named arguments. For each complex property it
    // prefers pending edits and otherwise returns the unchanged base object.
    appendLine("    fun build(): $className = $className(")
    properties.forEachIndexed { index, prop ->
      val comma = if (index < properties.size - 1) "," else ""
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
          // The generated and manual sparse cases share one build expression, because both keep
          // their pending element builders in `_<name>SparseBuilders`, and both kinds of builder
          // expose build().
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
      appendLine("        ${prop.name} = $value$comma")
    }
    appendLine("    )")
    appendLine("}")
  }

    /**
     * Generate the content of the nested builder fields block.
     */
    private fun generateNestedBuilderFields(prop: BuilderPropertyInfo): String = buildString {
        // The simple name drops type arguments, so the nested builder's name ignores generics.
        // typeStr keeps the arguments and nullability for the field types.
        val typeName = prop.type.declaration.simpleName.asString()
        val typeStr = prop.type.toTypeName()

        appendLine()
        appendLine("    // Nested builder fusion for ${prop.name}")
        // The backing fields use `@PublishedApi internal` because the public inline DSL function
        // below reads them, and a public inline function may only touch public or @PublishedApi
        // members.
        appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
        appendLine("    @PublishedApi internal var _${prop.name}Builder: ${typeName}Builder? = null")
        appendLine()
        appendLine("    /** Get or set the ${prop.name} property. Setting clears any pending nested builder. */")
        // Each read with a pending builder calls build() again. A write drops the pending builder,
        // so earlier DSL edits are discarded: after `address { city = "X" }` then `address =
        // other`, build() returns `other`.
        appendLine("    var ${prop.name}: $typeStr")
        appendLine("        get() = _${prop.name}Builder?.build() ?: _${prop.name}Base")
        appendLine("        set(value) {")
        appendLine("            _${prop.name}Base = value")
        appendLine("            _${prop.name}Builder = null")
        appendLine("        }")
        appendLine()
        appendLine("    /** Apply mutations to ${prop.name} via nested builder DSL. */")
        // The first DSL call creates the nested builder from the current base. Later calls reuse
        // that builder, so edits made across several calls accumulate.
        appendLine("    inline fun ${prop.name}(block: ${typeName}Builder.() -> Unit) {")
        appendLine("        if (_${prop.name}Builder == null) {")
        appendLine("            _${prop.name}Builder = ${typeName}Builder.from(_${prop.name}Base)")
        appendLine("        }")
        appendLine("        _${prop.name}Builder!!.block()")
        appendLine("    }")
    }

    /**
     * Generate the content of the manual builder fields block.
     */
    private fun generateManualBuilderFields(prop: BuilderPropertyInfo): String = buildString {
        // This has the same shape as the nested builder fields. The builder class named in
        // @ManualBuilder is called as `<Builder>.from(value)` and `.build()`, so it must provide
        // both for the output to compile.
        val typeStr = prop.type.toTypeName()
        val builderClass = prop.manualBuilderClass!!
        // "a.b.FooEditor" becomes "FooEditor". collectRequiredImports supplies the import when the
        // builder lives in another package.
        val builderSimpleName = builderClass.substringAfterLast('.')

        appendLine()
        appendLine("    // Manual builder fusion for ${prop.name} (via @ManualBuilder)")
        appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
        appendLine("    @PublishedApi internal var _${prop.name}Builder: ${builderSimpleName}? = null")
        appendLine()
        appendLine("    /** Get or set the ${prop.name} property. Setting clears any pending nested builder. */")
        appendLine("    var ${prop.name}: $typeStr")
        appendLine("        get() = _${prop.name}Builder?.build() ?: _${prop.name}Base")
        appendLine("        set(value) {")
        appendLine("            _${prop.name}Base = value")
        appendLine("            _${prop.name}Builder = null")
        appendLine("        }")
        appendLine()
        appendLine("    /** Apply mutations to ${prop.name} via nested builder DSL. */")
        appendLine("    inline fun ${prop.name}(block: $builderSimpleName.() -> Unit) {")
        appendLine("        if (_${prop.name}Builder == null) {")
        appendLine("            _${prop.name}Builder = ${builderSimpleName}.from(_${prop.name}Base)")
        appendLine("        }")
        appendLine("        _${prop.name}Builder!!.block()")
        appendLine("    }")
    }

    // Emits the backing fields, flushing accessor and per-element mutation functions for a
    // list or map property whose elements have their own builders; other collection types emit nothing.
    private fun generateSparseCollectionFields(prop: BuilderPropertyInfo): String = buildString {
        // The element builder and the per-element function are both named from the element's
        // simple name and the singular property name. For example, `lineItems` of LineItem gives
        // `lineItem(index) { }` working on a LineItemBuilder.
        val typeStr = prop.type.toTypeName()
        val elementTypeStr = prop.elementType!!.toTypeName()
        val elementTypeName = prop.elementType.declaration.simpleName.asString()
        val singularName = singularize(prop.name)

        when (prop.collectionType) {
            // The generated list has two modes. Until the accessor is read, per-element edits go
            // into index-keyed sparse builders and the base list stays untouched, so only touched
            // elements are rebuilt. Once the accessor is read, the sparse builders are folded in
            // and all later edits go through the persistent list builder.
            CollectionType.LIST -> {
                appendLine()
                appendLine("    // Sparse list builder for ${prop.name}")
                appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
                appendLine("    @PublishedApi internal var _${prop.name}Builder: PersistentList.Builder<$elementTypeStr>? = null")
                appendLine("    @PublishedApi internal val _${prop.name}SparseBuilders = mutableMapOf<Int, ${elementTypeName}Builder>()")
                appendLine()
                appendLine("    /**")
                appendLine("     * Direct access to the ${prop.name} list builder.")
                appendLine("     * Accessing this flushes any pending sparse builders.")
                appendLine("     */")
                // Flushing replaces each touched index with its built element and then clears the
                // sparse map, so no edit is applied twice. For example, base [a, b, c] with a
                // sparse builder at 1 becomes the builder over [a, b', c].
                appendLine("    val ${prop.name}: PersistentList.Builder<$elementTypeStr>")
                appendLine("        get() {")
                appendLine("            if (_${prop.name}Builder == null) {")
                appendLine("                var flushed = _${prop.name}Base")
                appendLine("                for ((index, builder) in _${prop.name}SparseBuilders) {")
                appendLine("                    flushed = flushed.set(index, builder.build())")
                appendLine("                }")
                appendLine("                _${prop.name}SparseBuilders.clear()")
                appendLine("                _${prop.name}Builder = flushed.builder()")
                appendLine("            }")
                appendLine("            return _${prop.name}Builder!!")
                appendLine("        }")
                appendLine()
                appendLine("    /**")
                appendLine("     * Apply mutations to a single element at [index] via nested builder DSL.")
                appendLine("     * @throws IndexOutOfBoundsException if index is out of bounds")
                appendLine("     */")
                appendLine("    inline fun $singularName(index: Int, block: ${elementTypeName}Builder.() -> Unit) {")
                appendLine("        if (_${prop.name}Builder != null) {")
                // In builder mode the element is edited through its own generated `mutate` and
                // written back straight away. Index errors come from the list builder's own get.
                appendLine("            _${prop.name}Builder!![index] = _${prop.name}Builder!![index].mutate(block)")
                appendLine("        } else {")
                // In sparse mode the base is never changed, so its size is the bound. getOrPut
                // reuses an existing builder, so repeated edits to one index accumulate.
                appendLine("            if (index < 0 || index >= _${prop.name}Base.size) {")
                appendLine("                throw IndexOutOfBoundsException(\"Index \$index out of bounds for size \${_${prop.name}Base.size}\")")
                appendLine("            }")
                appendLine("            val builder = _${prop.name}SparseBuilders.getOrPut(index) {")
                appendLine("                ${elementTypeName}Builder.from(_${prop.name}Base[index])")
                appendLine("            }")
                appendLine("            builder.block()")
                appendLine("        }")
                appendLine("    }")
            }
            // The map form uses the same two modes, with sparse builders keyed by map key. keyType
            // is always set for MAP by extractProperties.
            CollectionType.MAP -> {
                val keyTypeStr = prop.keyType!!.toTypeName()
                appendLine()
                appendLine("    // Sparse map builder for ${prop.name}")
                appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
                appendLine("    @PublishedApi internal var _${prop.name}Builder: PersistentMap.Builder<$keyTypeStr, $elementTypeStr>? = null")
                appendLine("    @PublishedApi internal val _${prop.name}SparseBuilders = mutableMapOf<$keyTypeStr, ${elementTypeName}Builder>()")
                appendLine()
                appendLine("    /**")
                appendLine("     * Direct access to the ${prop.name} map builder.")
                appendLine("     * Accessing this flushes any pending sparse builders.")
                appendLine("     */")
                appendLine("    val ${prop.name}: PersistentMap.Builder<$keyTypeStr, $elementTypeStr>")
                appendLine("        get() {")
                appendLine("            if (_${prop.name}Builder == null) {")
                appendLine("                var flushed = _${prop.name}Base")
                appendLine("                for ((key, builder) in _${prop.name}SparseBuilders) {")
                // put replaces the value under the key with the built one. A key present only as a
                // sparse builder is added at this point.
                appendLine("                    flushed = flushed.put(key, builder.build())")
                appendLine("                }")
                appendLine("                _${prop.name}SparseBuilders.clear()")
                appendLine("                _${prop.name}Builder = flushed.builder()")
                appendLine("            }")
                appendLine("            return _${prop.name}Builder!!")
                appendLine("        }")
                appendLine()
                appendLine("    /**")
                appendLine("     * Apply mutations to the value at [key] via nested builder DSL.")
                appendLine("     * @throws NoSuchElementException if key is not found")
                appendLine("     */")
                appendLine("    inline fun $singularName(key: $keyTypeStr, block: ${elementTypeName}Builder.() -> Unit) {")
                appendLine("        if (_${prop.name}Builder != null) {")
                appendLine("            _${prop.name}Builder!![key] = _${prop.name}Builder!![key]!!.mutate(block)")
                appendLine("        } else {")
                // The missing-key check sits inside getOrPut's lambda, so it runs only the first
                // time a key is touched. Later calls reuse the stored builder.
                appendLine("            val builder = _${prop.name}SparseBuilders.getOrPut(key) {")
                appendLine("                val existing = _${prop.name}Base[key]")
                appendLine("                    ?: throw NoSuchElementException(\"Key not found: \$key\")")
                appendLine("                ${elementTypeName}Builder.from(existing)")
                appendLine("            }")
                appendLine("            builder.block()")
                appendLine("        }")
                appendLine("    }")
                appendLine()
                appendLine("    /**")
                appendLine("     * Apply mutations to the value at [key], creating with [default] if absent.")
                appendLine("     */")
                // default() is called only when the key is absent from whichever structure is
                // active. In sparse mode, the created value reaches the map only when it is
                // flushed or built. For example, an absent key "x" gets default(), then a builder,
                // then a put of the built value under "x".
                appendLine("    inline fun ${singularName}OrCreate(")
                appendLine("        key: $keyTypeStr,")
                appendLine("        default: () -> $elementTypeStr,")
                appendLine("        block: ${elementTypeName}Builder.() -> Unit")
                appendLine("    ) {")
                appendLine("        if (_${prop.name}Builder != null) {")
                appendLine("            val current = _${prop.name}Builder!![key] ?: default()")
                appendLine("            _${prop.name}Builder!![key] = current.mutate(block)")
                appendLine("        } else {")
                appendLine("            val builder = _${prop.name}SparseBuilders.getOrPut(key) {")
                appendLine("                val existing = _${prop.name}Base[key] ?: default()")
                appendLine("                ${elementTypeName}Builder.from(existing)")
                appendLine("            }")
                appendLine("            builder.block()")
                appendLine("        }")
                appendLine("    }")
                appendLine()
                appendLine("    /**")
                appendLine("     * Apply mutations to the value at [key] if present, no-op if absent.")
                appendLine("     */")
                appendLine("    inline fun ${singularName}OrNull(key: $keyTypeStr, block: ${elementTypeName}Builder.() -> Unit) {")
                appendLine("        if (_${prop.name}Builder != null) {")
                appendLine("            _${prop.name}Builder!![key]?.let { current ->")
                appendLine("                _${prop.name}Builder!![key] = current.mutate(block)")
                appendLine("            }")
                appendLine("        } else {")
                // The second membership test lets a key that so far exists only as a sparse
                // builder, for example one added through OrCreate, be edited again. getOrPut then
                // returns that builder without evaluating the `!!` lookup.
                appendLine("            if (key in _${prop.name}Base || key in _${prop.name}SparseBuilders) {")
                appendLine("                val builder = _${prop.name}SparseBuilders.getOrPut(key) {")
                appendLine("                    ${elementTypeName}Builder.from(_${prop.name}Base[key]!!)")
                appendLine("                }")
                appendLine("                builder.block()")
                appendLine("            }")
                appendLine("        }")
                appendLine("    }")
            }
            else -> {}
        }
    }

    // Builds the source text of the sparse manual-builder members for a collection property,
    // in list or map form; other collection kinds produce nothing.
    private fun generateSparseManualBuilderCollectionFields(prop: BuilderPropertyInfo): String = buildString {
        // This mirrors the generated-builder sparse fields, but elements are edited with
        // `<Builder>.from(current)`, the block and then build(), since a manual builder's type has
        // no generated `mutate` to call.
        val typeStr = prop.type.toTypeName()
        val elementType = prop.elementType!!
        val elementTypeStr = elementType.toTypeName()
        val builderClass = prop.elementManualBuilder!!
        val builderSimpleName = builderClass.substringAfterLast('.')
        val singularName = singularize(prop.name)

        when (prop.collectionType) {
            CollectionType.LIST -> {
                appendLine()
                appendLine("    // Sparse list builder for ${prop.name} (via @ManualBuilder)")
                appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
                appendLine("    @PublishedApi internal var _${prop.name}Builder: PersistentList.Builder<$elementTypeStr>? = null")
                appendLine("    @PublishedApi internal val _${prop.name}SparseBuilders = mutableMapOf<Int, $builderSimpleName>()")
                appendLine()
                appendLine("    /**")
                appendLine("     * Direct access to the ${prop.name} list builder.")
                appendLine("     * Accessing this flushes any pending sparse builders.")
                appendLine("     */")
                appendLine("    val ${prop.name}: PersistentList.Builder<$elementTypeStr>")
                appendLine("        get() {")
                appendLine("            if (_${prop.name}Builder == null) {")
                appendLine("                var flushed = _${prop.name}Base")
                appendLine("                for ((index, builder) in _${prop.name}SparseBuilders) {")
                appendLine("                    flushed = flushed.set(index, builder.build())")
                appendLine("                }")
                appendLine("                _${prop.name}SparseBuilders.clear()")
                appendLine("                _${prop.name}Builder = flushed.builder()")
                appendLine("            }")
                appendLine("            return _${prop.name}Builder!!")
                appendLine("        }")
                appendLine()
                appendLine("    /**")
                appendLine("     * Apply mutations to a single element at [index] via nested builder DSL.")
                appendLine("     * @throws IndexOutOfBoundsException if index is out of bounds")
                appendLine("     */")
                appendLine("    inline fun $singularName(index: Int, block: $builderSimpleName.() -> Unit) {")
                // In builder mode a fresh manual builder is made on each call and its result is
                // written back at once. Nothing is kept in the sparse map.
                appendLine("        if (_${prop.name}Builder != null) {")
                appendLine("            val current = _${prop.name}Builder!![index]")
                appendLine("            val builder = $builderSimpleName.from(current)")
                appendLine("            builder.block()")
                appendLine("            _${prop.name}Builder!![index] = builder.build()")
                appendLine("        } else {")
                appendLine("            if (index < 0 || index >= _${prop.name}Base.size) {")
                appendLine("                throw IndexOutOfBoundsException(\"Index \$index out of bounds for size \${_${prop.name}Base.size}\")")
                appendLine("            }")
                appendLine("            val builder = _${prop.name}SparseBuilders.getOrPut(index) {")
                appendLine("                $builderSimpleName.from(_${prop.name}Base[index])")
                appendLine("            }")
                appendLine("            builder.block()")
                appendLine("        }")
                appendLine("    }")
            }
            CollectionType.MAP -> {
                val keyType = prop.keyType!!
                val keyTypeStr = keyType.toTypeName()

                appendLine()
                appendLine("    // Sparse map builder for ${prop.name} (via @ManualBuilder)")
                appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
                appendLine("    @PublishedApi internal var _${prop.name}Builder: PersistentMap.Builder<$keyTypeStr, $elementTypeStr>? = null")
                appendLine("    @PublishedApi internal val _${prop.name}SparseBuilders = mutableMapOf<$keyTypeStr, $builderSimpleName>()")
                appendLine()
                appendLine("    /**")
                appendLine("     * Direct access to the ${prop.name} map builder.")
                appendLine("     * Accessing this flushes any pending sparse builders.")
                appendLine("     */")
                appendLine("    val ${prop.name}: PersistentMap.Builder<$keyTypeStr, $elementTypeStr>")
                appendLine("        get() {")
                appendLine("            if (_${prop.name}Builder == null) {")
                appendLine("                var flushed = _${prop.name}Base")
                appendLine("                for ((key, builder) in _${prop.name}SparseBuilders) {")
                appendLine("                    flushed = flushed.put(key, builder.build())")
                appendLine("                }")
                appendLine("                _${prop.name}SparseBuilders.clear()")
                appendLine("                _${prop.name}Builder = flushed.builder()")
                appendLine("            }")
                appendLine("            return _${prop.name}Builder!!")
                appendLine("        }")
                appendLine()
                appendLine("    /**")
                appendLine("     * Apply mutations to the value at [key] via nested builder DSL.")
                appendLine("     * @throws NoSuchElementException if key is not found")
                appendLine("     */")
                appendLine("    inline fun $singularName(key: $keyTypeStr, block: $builderSimpleName.() -> Unit) {")
                appendLine("        if (_${prop.name}Builder != null) {")
                // In builder mode, a missing key is turned into NoSuchElementException before any
                // builder is created.
                appendLine("            val current = _${prop.name}Builder!![key]")
                appendLine("                ?: throw NoSuchElementException(\"Key not found: \$key\")")
                appendLine("            val builder = $builderSimpleName.from(current)")
                appendLine("            builder.block()")
                appendLine("            _${prop.name}Builder!![key] = builder.build()")
                appendLine("        } else {")
                appendLine("            val builder = _${prop.name}SparseBuilders.getOrPut(key) {")
                appendLine("                val existing = _${prop.name}Base[key]")
                appendLine("                    ?: throw NoSuchElementException(\"Key not found: \$key\")")
                appendLine("                $builderSimpleName.from(existing)")
                appendLine("            }")
                appendLine("            builder.block()")
                appendLine("        }")
                appendLine("    }")
                appendLine()
                appendLine("    /**")
                appendLine("     * Apply mutations to the value at [key], creating with [default] if absent.")
                appendLine("     */")
                appendLine("    inline fun ${singularName}OrCreate(")
                appendLine("        key: $keyTypeStr,")
                appendLine("        default: () -> $elementTypeStr,")
                appendLine("        block: $builderSimpleName.() -> Unit")
                appendLine("    ) {")
                appendLine("        if (_${prop.name}Builder != null) {")
                // Here default() is evaluated only when the key is missing from the active map
                // builder.
                appendLine("            val current = _${prop.name}Builder!![key] ?: default()")
                appendLine("            val builder = $builderSimpleName.from(current)")
                appendLine("            builder.block()")
                appendLine("            _${prop.name}Builder!![key] = builder.build()")
                appendLine("        } else {")
                appendLine("            val builder = _${prop.name}SparseBuilders.getOrPut(key) {")
                appendLine("                val existing = _${prop.name}Base[key] ?: default()")
                appendLine("                $builderSimpleName.from(existing)")
                appendLine("            }")
                appendLine("            builder.block()")
                appendLine("        }")
                appendLine("    }")
                appendLine()
                appendLine("    /**")
                appendLine("     * Apply mutations to the value at [key] if present, no-op if absent.")
                appendLine("     */")
                appendLine("    inline fun ${singularName}OrNull(key: $keyTypeStr, block: $builderSimpleName.() -> Unit) {")
                appendLine("        if (_${prop.name}Builder != null) {")
                appendLine("            _${prop.name}Builder!![key]?.let { current ->")
                appendLine("                val builder = $builderSimpleName.from(current)")
                appendLine("                builder.block()")
                appendLine("                _${prop.name}Builder!![key] = builder.build()")
                appendLine("            }")
                appendLine("        } else {")
                appendLine("            if (key in _${prop.name}Base || key in _${prop.name}SparseBuilders) {")
                appendLine("                val builder = _${prop.name}SparseBuilders.getOrPut(key) {")
                appendLine("                    $builderSimpleName.from(_${prop.name}Base[key]!!)")
                appendLine("                }")
                appendLine("                builder.block()")
                appendLine("            }")
                appendLine("        }")
                appendLine("    }")
            }
            else -> {}
        }
    }

    /**
     * Generate the base field, lazy builder field and builder accessor for a regular collection.
     */
    private fun generateRegularCollectionFields(prop: BuilderPropertyInfo): String {
        return buildString {
            val typeStr = prop.type.toTypeName()
            val builderType = buildCollectionBuilderType(prop)

            appendLine()
            appendLine("    // Regular collection builder for ${prop.name}")
            appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
            appendLine("    @PublishedApi internal var _${prop.name}Builder: $builderType? = null")
            appendLine()
            appendLine("    /** Access the ${prop.name} collection builder. */")
            appendLine("    val ${prop.name}: $builderType")
            appendLine("        get() {")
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
        // A whole-collection builder already holds every flushed edit, because the flush cleared
        // the sparse map, so its build() is the result. Without one, the sparse builders are
        // applied to the base in a local copy and are not cleared. The text is wrapped in `run {
        // }` and indented to sit as a named argument inside build().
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
            
            // The map form follows the same sequence, with put in place of set. A key present only
            // as a sparse builder is added by this put.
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
        // Star projections become "*". For example, `PersistentMap<String, Int>` gives
        // "PersistentMap.Builder<String, Int>".
        val typeArgs = prop.type.arguments.map { arg ->
            arg.type?.resolve()?.toTypeName() ?: "*"
        }

        return when (prop.collectionType) {
            CollectionType.LIST -> "PersistentList.Builder<${typeArgs[0]}>"
            CollectionType.SET -> "PersistentSet.Builder<${typeArgs[0]}>"
            CollectionType.MAP -> "PersistentMap.Builder<${typeArgs[0]}, ${typeArgs[1]}>"
            // The Kimera map builder is written without type arguments.
            CollectionType.KIMERA_MAP -> "PersistentKimeraMap.Builder"
            // error() throws IllegalStateException. process catches it and logs it against the
            // class.
            null -> error("Not a collection")
        }
    }

    /**
     * Generate the mutate function.
     */
    private fun generateMutateFunction(className: String, properties: List<BuilderPropertyInfo>): String {
        // The extension creates a builder with from(), runs the block on it and returns build().
        // For example, `order.mutate { note = "x" }` returns a copy in which only `note` differs.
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
        // Works out the names shared by both two-level shapes, then hands off by value kind. For a
        // property `forms`, the outer DSL function is `form` and the context class is
        // `FormListContext`; the map-of-map shape uses this same "ListContext" name.
        return buildString {
            val typeStr = prop.type.toTypeName()

            val keyTypeStr = prop.keyType!!.toTypeName()
            val valueInfo = prop.nestedCollectionValue!!
            val innerElementTypeStr = valueInfo.innerElementType.toTypeName()

            // Common variables used by both map-of-list and map-of-map
            val propNameSingular = singularize(prop.name)
            val propNameCapitalized = propNameSingular.replaceFirstChar { it.uppercase() }
            val listContextClassName = "${propNameCapitalized}ListContext"

            // Inner builder class: simple name of the manual builder, or the generated <Type>Builder
            val innerBuilderClass = valueInfo.innerElementManualBuilder?.substringAfterLast('.')
                ?: if (valueInfo.innerElementHasBuilder) {
                    val elementTypeName = valueInfo.innerElementType.declaration.simpleName.asString()
                    "${elementTypeName}Builder"
                } else null

            // Parameter name derived from the element type name without its "State" suffix
            val inferredInnerParamName = if (innerBuilderClass != null) {
                // The inner DSL function name is built from the element type's simple name. For
                // example, "FormAState" gives "formA" and "Address" gives "address".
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
                    // A star-projected inner key makes the `!!` throw here, and process logs that
                    // against the class.
                    val innerKeyTypeStr = valueInfo.innerKeyType!!.toTypeName()

                    generateMapOfMapFields(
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

    // ============================================================================
    // NESTED BUILDER FIELD GENERATION
    // ============================================================================

    private fun StringBuilder.generateMapOfListFields(
        prop: BuilderPropertyInfo,
        className: String,
        outerKeyTypeStr: String,
        innerElementTypeStr: String,
        innerBuilderClass: String?,
        singularName: String,
        contextClassName: String,
        innerSingular: String,
        typeStr: String
    ) {
        // Writes the base map and the whole-map builder. When inner elements have builders, it
        // also writes a two-level sparse map from outer key to index to element builder, along
        // with the outer DSL functions and an inner context class for per-element edits.
        appendLine()
        appendLine("    // Two-level nested builder for ${prop.name}: Map<$outerKeyTypeStr, PersistentList<$innerElementTypeStr>>")
        appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
        appendLine("    @PublishedApi internal var _${prop.name}Builder: PersistentMap.Builder<$outerKeyTypeStr, PersistentList<$innerElementTypeStr>>? = null")
        if (innerBuilderClass != null) {
            appendLine("    @PublishedApi internal val _${prop.name}SparseBuilders = mutableMapOf<$outerKeyTypeStr, MutableMap<Int, $innerBuilderClass>>()")
        }
        appendLine()
        appendLine("    /**")
        appendLine("     * Direct access to the ${prop.name} map builder.")
        appendLine("     * Accessing this flushes any pending sparse builders.")
        appendLine("     */")
        appendLine("    val ${prop.name}: PersistentMap.Builder<$outerKeyTypeStr, PersistentList<$innerElementTypeStr>>")
        appendLine("        get() {")
        appendLine("            if (_${prop.name}Builder == null) {")
        if (innerBuilderClass != null) {
            // Flush pending sparse builders into the base map
            appendLine("                var flushed = _${prop.name}Base")
            appendLine("                for ((key, indexBuilders) in _${prop.name}SparseBuilders) {")
            // A sparse entry whose outer key is not in the base map is skipped. For each present
            // key, the touched indexes are rebuilt into a new list, which is put back under that
            // key.
            appendLine("                    var list = flushed[key] ?: continue")
            appendLine("                    for ((index, builder) in indexBuilders) {")
            appendLine("                        list = list.set(index, builder.build())")
            appendLine("                    }")
            appendLine("                    flushed = flushed.put(key, list)")
            appendLine("                }")
            appendLine("                _${prop.name}SparseBuilders.clear()")
            appendLine("                _${prop.name}Builder = flushed.builder()")
        } else {
            appendLine("                _${prop.name}Builder = _${prop.name}Base.builder()")
        }
        appendLine("            }")
        appendLine("            return _${prop.name}Builder!!")
        appendLine("        }")
        appendLine()
        appendLine("    /**")
        appendLine("     * Access elements in the list at [key] via nested builder DSL.")
        appendLine("     * @throws NoSuchElementException if key is not found")
        appendLine("     */")
        // Only a context object is created here. The outer key is looked up, and missing keys are
        // reported, when the context's members run.
        appendLine("    inline fun $singularName(key: $outerKeyTypeStr, block: $contextClassName.() -> Unit) {")
        appendLine("        val context = $contextClassName(this, key)")
        appendLine("        context.block()")
        appendLine("    }")
        appendLine()
        appendLine("    /**")
        appendLine("     * Access elements in the list at [key] via nested builder DSL, or no-op if key is absent.")
        appendLine("     */")
        appendLine("    inline fun ${singularName}OrNull(key: $outerKeyTypeStr, block: $contextClassName.() -> Unit) {")
        // Membership is tested against the map builder once it exists, and against the base map
        // before then.
        appendLine("        val exists = if (_${prop.name}Builder != null) key in _${prop.name}Builder!! else key in _${prop.name}Base")
        appendLine("        if (exists) {")
        appendLine("            val context = $contextClassName(this, key)")
        appendLine("            context.block()")
        appendLine("        }")
        appendLine("    }")
        appendLine()
        appendLine("    /**")
        appendLine("     * Context for accessing list elements at a specific key in ${prop.name}.")
        appendLine("     */")
        // Although declared inner, the class reads the outer builder's fields through its explicit
        // `builder` parameter, which receives the same outer instance as `this`.
        appendLine("    inner class $contextClassName(")
        appendLine("        @PublishedApi internal val builder: ${className}Builder,")
        appendLine("        @PublishedApi internal val key: $outerKeyTypeStr")
        appendLine("    ) {")
        if (innerBuilderClass != null) {
            // Generate DSL method for inner list elements with builders
            appendLine()
            appendLine("        /**")
            appendLine("         * Apply mutations to a single element at [index] via nested builder DSL.")
            appendLine("         * @throws IndexOutOfBoundsException if index is out of bounds")
            appendLine("         */")
            appendLine("        inline fun $innerSingular(index: Int, block: $innerBuilderClass.() -> Unit) {")
            // In builder mode the element is rebuilt from the current list and a new persistent
            // list with the replaced element is written back under the key. The bounds are checked
            // before anything is built.
            appendLine("            if (builder._${prop.name}Builder != null) {")
            appendLine("                val list = builder._${prop.name}Builder!![key]")
            appendLine("                    ?: throw NoSuchElementException(\"Key not found: \$key\")")
            appendLine("                if (index < 0 || index >= list.size) {")
            appendLine("                    throw IndexOutOfBoundsException(\"Index \$index out of bounds for size \${list.size}\")")
            appendLine("                }")
            appendLine("                val elementBuilder = $innerBuilderClass.from(list[index])")
            appendLine("                elementBuilder.block()")
            appendLine("                builder._${prop.name}Builder!![key] = list.set(index, elementBuilder.build())")
            appendLine("            } else {")
            appendLine("                val list = builder._${prop.name}Base[key]")
            appendLine("                    ?: throw NoSuchElementException(\"Key not found: \$key\")")
            appendLine("                if (index < 0 || index >= list.size) {")
            appendLine("                    throw IndexOutOfBoundsException(\"Index \$index out of bounds for size \${list.size}\")")
            appendLine("                }")
            // In sparse mode the per-key map and the per-index builder are both created on first
            // use. Repeated edits to one element therefore accumulate in one builder until it is
            // flushed or built.
            appendLine("                val sparseForKey = builder._${prop.name}SparseBuilders.getOrPut(key) { mutableMapOf() }")
            appendLine("                val elementBuilder = sparseForKey.getOrPut(index) {")
            appendLine("                    $innerBuilderClass.from(list[index])")
            appendLine("                }")
            appendLine("                elementBuilder.block()")
            appendLine("            }")
            appendLine("        }")
            appendLine()
            appendLine("        /**")
            appendLine("         * Apply mutations to a single element at [index] if in bounds, no-op otherwise.")
            appendLine("         */")
            appendLine("        inline fun ${innerSingular}OrNull(index: Int, block: $innerBuilderClass.() -> Unit) {")
            appendLine("            val list = if (builder._${prop.name}Builder != null) {")
            appendLine("                builder._${prop.name}Builder!![key]")
            appendLine("            } else {")
            appendLine("                builder._${prop.name}Base[key]")
            appendLine("            }")
            // `index in list.indices` also rejects negative indexes. The call is delegated only
            // when the outer key and the index both exist, so the throwing variant never throws
            // here.
            appendLine("            if (list != null && index in list.indices) {")
            appendLine("                ${innerSingular}(index, block)")
            appendLine("            }")
            appendLine("        }")
        } else {
            // For inner types without builders, provide direct access (read-only)
            appendLine()
            appendLine("        /**")
            appendLine("         * Direct access to the list at this key.")
            appendLine("         * Note: The list elements do not have builder support.")
            appendLine("         */")
            // Without inner builders, only a snapshot of the list under the key is offered.
            // Changing it goes through the whole-map accessor.
            appendLine("        val list: PersistentList<$innerElementTypeStr>")
            appendLine("            get() = if (builder._${prop.name}Builder != null) {")
            appendLine("                builder._${prop.name}Builder!![key]")
            appendLine("                    ?: throw NoSuchElementException(\"Key not found: \$key\")")
            appendLine("            } else {")
            appendLine("                builder._${prop.name}Base[key]")
            appendLine("                    ?: throw NoSuchElementException(\"Key not found: \$key\")")
            appendLine("            }")
        }
        appendLine("    }")
    }

    // Writes the generated source text for a two-level map builder, appending its properties,
    // accessors and nested context class to this buffer.
    private fun StringBuilder.generateMapOfMapFields(
        prop: BuilderPropertyInfo,
        className: String,
        outerKeyTypeStr: String,
        innerKeyTypeStr: String,
        innerElementTypeStr: String,
        innerBuilderClass: String?,
        singularName: String,
        contextClassName: String,
        innerSingular: String,
        typeStr: String,
    ) {

appendLine("")
// Same scheme as the map-of-list fields, with inner map keys in place of list indexes, and an
// `outerKey` context parameter.
appendLine("    // Two-level nested builder for ${prop.name}: Map<$outerKeyTypeStr, PersistentMap<$innerKeyTypeStr, $innerElementTypeStr>>")
appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
appendLine("    @PublishedApi internal var _${prop.name}Builder: PersistentMap.Builder<$outerKeyTypeStr, PersistentMap<$innerKeyTypeStr, $innerElementTypeStr>>? = null")
if (innerBuilderClass != null) {
    appendLine("    @PublishedApi internal val _${prop.name}SparseBuilders = mutableMapOf<$outerKeyTypeStr, MutableMap<$innerKeyTypeStr, $innerBuilderClass>>()")
}
appendLine("")

// Direct accessor for the builder
appendLine("    /**")
appendLine("     * Direct access to the ${prop.name} map builder.")
appendLine("     * Accessing this flushes any pending sparse builders.")
appendLine("     */")
appendLine("    val ${prop.name}: PersistentMap.Builder<$outerKeyTypeStr, PersistentMap<$innerKeyTypeStr, $innerElementTypeStr>>")
appendLine("        get() {")
appendLine("            if (_${prop.name}Builder == null) {")
if (innerBuilderClass != null) {
    appendLine("                var flushed = _${prop.name}Base")
    appendLine("                for ((outerKey, innerBuilders) in _${prop.name}SparseBuilders) {")
    // For each outer key present in the base, the built values are put into its inner map, and the
    // result is put back under that outer key.
    appendLine("                    var innerMap = flushed[outerKey] ?: continue")
    appendLine("                    for ((innerKey, builder) in innerBuilders) {")
    appendLine("                        innerMap = innerMap.put(innerKey, builder.build())")
    appendLine("                    }")
    appendLine("                    flushed = flushed.put(outerKey, innerMap)")
    appendLine("                }")
    appendLine("                _${prop.name}SparseBuilders.clear()")
    appendLine("                _${prop.name}Builder = flushed.builder()")
} else {
    appendLine("                _${prop.name}Builder = _${prop.name}Base.builder()")
}
appendLine("            }")
appendLine("            return _${prop.name}Builder!!")
appendLine("        }")
appendLine("")

// Accessor function for map-of-map access
appendLine("    /**")
appendLine("     * Access elements in the inner map at [key] via nested builder DSL.")
appendLine("     * @throws NoSuchElementException if key is not found")
appendLine("     */")
// As in the list form, this only creates the context. Outer and inner keys are checked by the
// context's functions.
appendLine("    inline fun $singularName(key: $outerKeyTypeStr, block: $contextClassName.() -> Unit) {")
appendLine("        val context = $contextClassName(this, key)")
appendLine("        context.block()")
appendLine("    }")
appendLine("")

// Generate the inner context class
appendLine("    /**")
appendLine("     * Context for accessing inner map elements at a specific key in ${prop.name}.")
appendLine("     */")
appendLine("    inner class $contextClassName(")
appendLine("        @PublishedApi internal val builder: ${className}Builder,")
appendLine("        @PublishedApi internal val outerKey: $outerKeyTypeStr")
appendLine("    ) {")
if (innerBuilderClass != null) {
    appendLine("")
    appendLine("        /**")
    appendLine("         * Apply mutations to the value at [innerKey] via nested builder DSL.")
    appendLine("         * @throws NoSuchElementException if innerKey is not found")
    appendLine("         */")
    appendLine("        inline fun $innerSingular(innerKey: $innerKeyTypeStr, block: $innerBuilderClass.() -> Unit) {")
    appendLine("            if (builder._${prop.name}Builder != null) {")
    // Builder mode checks both keys, rebuilds the one value, then writes the updated inner map
    // back under the outer key.
    appendLine("                val innerMap = builder._${prop.name}Builder!![outerKey]")
    appendLine("                    ?: throw NoSuchElementException(\"Outer key not found: \$outerKey\")")
    appendLine("                val existing = innerMap[innerKey]")
    appendLine("                    ?: throw NoSuchElementException(\"Inner key not found: \$innerKey\")")
    appendLine("                val elementBuilder = $innerBuilderClass.from(existing)")
    appendLine("                elementBuilder.block()")
    appendLine("                builder._${prop.name}Builder!![outerKey] = innerMap.put(innerKey, elementBuilder.build())")
    appendLine("            } else {")
    appendLine("                val innerMap = builder._${prop.name}Base[outerKey]")
    appendLine("                    ?: throw NoSuchElementException(\"Outer key not found: \$outerKey\")")
    // Sparse mode checks the outer key first, then registers a per-key map before the inner key is
    // checked. If the inner key is missing, that map stays empty, and flushing it puts back the
    // unchanged inner map.
    appendLine("                val sparseForKey = builder._${prop.name}SparseBuilders.getOrPut(outerKey) { mutableMapOf() }")
    appendLine("                val elementBuilder = sparseForKey.getOrPut(innerKey) {")
    appendLine("                    val existing = innerMap[innerKey]")
    appendLine("                        ?: throw NoSuchElementException(\"Inner key not found: \$innerKey\")")
    appendLine("                    $innerBuilderClass.from(existing)")
    appendLine("                }")
    appendLine("                elementBuilder.block()")
    appendLine("            }")
    appendLine("        }")
    appendLine("")
    appendLine("        /**")
    appendLine("         * Apply mutations to the value at [innerKey] if present, no-op otherwise.")
    appendLine("         */")
    appendLine("        inline fun ${innerSingular}OrNull(innerKey: $innerKeyTypeStr, block: $innerBuilderClass.() -> Unit) {")
    appendLine("            val innerMap = if (builder._${prop.name}Builder != null) {")
    appendLine("                builder._${prop.name}Builder!![outerKey]")
    appendLine("            } else {")
    appendLine("                builder._${prop.name}Base[outerKey]")
    appendLine("            }")
    // The value is edited only when both keys exist in the active structure, so the delegated call
    // never throws for a missing key.
    appendLine("            if (innerMap != null && innerKey in innerMap) {")
    appendLine("                ${innerSingular}(innerKey, block)")
    appendLine("            }")
    appendLine("        }")
} else {
    appendLine("")
    appendLine("        /**")
    appendLine("         * Direct access to the inner map at this key.")
    appendLine("         * Note: The map values do not have builder support.")
    appendLine("         */")
    // Without inner builders, the context offers only a snapshot of the inner map under the outer
    // key.
    appendLine("        val map: PersistentMap<$innerKeyTypeStr, $innerElementTypeStr>")
    appendLine("            get() = if (builder._${prop.name}Builder != null) {")
    appendLine("                builder._${prop.name}Builder!![outerKey]")
    appendLine("                    ?: throw NoSuchElementException(\"Key not found: \$outerKey\")")
    appendLine("            } else {")
    appendLine("                builder._${prop.name}Base[outerKey]")
    appendLine("                    ?: throw NoSuchElementException(\"Key not found: \$outerKey\")")
    appendLine("            }")
}
appendLine("    }")
    }

    /**
     * Writes types by simple name only, relying on collectRequiredImports for the imports. Type
     * arguments are rendered recursively, star projections become "*" and nullability is kept. For
     * example, `PersistentMap<UserId, PersistentList<Order>?>` is written exactly that way.
     */
    private fun KSType.toTypeName(): String {
        val baseType = declaration.simpleName.asString()

        if (arguments.isEmpty()) {
            return if (isMarkedNullable) "$baseType?" else baseType
        }

        val argsString = arguments.joinToString(", ") { arg ->
            arg.type?.resolve()?.toTypeName() ?: "*"
        }
        val fullType = "$baseType<$argsString>"
        return if (isMarkedNullable) "$fullType?" else fullType
    }

    /**
     * The checks are ordered so the longer endings win. "categories" gives "category", "addresses"
     * gives "address", "boxes" gives "box", "items" gives "item", and a name without a trailing
     * "s" such as "data" gives "dataItem".
     */
    private fun singularize(plural: String): String {
        return when {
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
        // Passing true as the aggregating flag, with the class's source file as input, ties the
        // output to that file for KSP's incremental processing.
        val file = codeGenerator.createNewFile(
            dependencies = Dependencies(true, originatingFile),
            packageName = packageName,
            fileName = fileName,
            extensionName = "kt"
        )
        // `use` closes the buffered writer, and with it the generated file's stream, even when the
        // write throws.
        file.writer(Charsets.UTF_8).buffered(DEFAULT_BUFFER_SIZE).use { it.write(content) }
    }

    /**
     * hasBuilder must agree with innerBuilderClass in generateNestedMapCollectionFields, because
     * the `_<name>SparseBuilders` field that these expressions read exists only in that case.
     */
    private fun buildNestedMapCollectionBuildExpression(prop: BuilderPropertyInfo): String {
        val nestedInfo = prop.nestedCollectionValue!!
        val hasBuilder = nestedInfo.innerElementHasBuilder || nestedInfo.innerElementManualBuilder != null

        return if (hasBuilder) {
            // Value elements have builders - need to build them
            when (nestedInfo.valueCollectionType) {
                // Same fold as the list flush, run on a local copy. For example, base {k: [a, b]}
                // with a sparse builder at index 0 under k gives {k: [a', b]}, and a sparse entry
                // whose key is missing is skipped by `continue`.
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
                // Same fold for map-of-map values: each touched inner key gets its built value,
                // and the rebuilt inner map is put back under its outer key.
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
