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
 * KSP Symbol Processor that generates Lens-based optics from the `@Lenses` annotation.
 *
 * The processor generates:
 * 1. A NestedLens class with lens fields (or chaining support for nested @Lenses types)
 * 2. An internal implementation object with lens implementations
 * 3. Extension properties on the companion object (if present)
 *
 * Requirements for `@Lenses` classes:
 * - Must be a data class
 * - Must have a primary constructor
 * - Must have no type parameters
 * - All primary constructor parameters should generate lenses (parameters with explicit backing
 *   properties declared as `private` are intentionally excluded)
 */
internal class LensesProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger,
) : SymbolProcessor {

    // Cache for types that have @Lenses annotation
    private val lensedTypes = mutableSetOf<String>()

    override fun process(resolver: Resolver): List<KSAnnotated> {
        val symbols = resolver.getSymbolsWithAnnotation("tech.callabex.optik.core.Lenses")
            .filterIsInstance<KSClassDeclaration>()
            .toList()

        // An empty list means no symbols are deferred.
        if (symbols.isEmpty()) return emptyList()

        // First pass: collect all types with @Lenses annotation
        symbols.forEach { symbol ->
            symbol.qualifiedName?.let { lensedTypes.add(it.asString()) }
        }

        // Second pass: process each @Lenses annotated class
        symbols.forEach { symbol ->
            try {
                // Runs only after the first pass has filled `lensedTypes`, so `hasLensAnnotation`
                // sees every annotated class of this round whatever order the symbols come in.
                processClass(symbol, resolver)
            } catch (e: Exception) {
                // One failing class does not stop generation for the others. The error is attached
                // to the symbol, so the build still fails.
                logger.error("Error processing ${symbol.simpleName.asString()}: ${e.message}", symbol)
            }
        }

        // Nothing is deferred to a later round, so a class that fails validation or throws is
        // reported once and not retried.
        return emptyList()
    }

    private fun processClass(classDecl: KSClassDeclaration, resolver: Resolver) {
        // Validate the class first
        if (!validateClass(classDecl)) return

        val properties = extractProperties(classDecl, resolver)
        val hasCompanion = hasCompanionObject(classDecl)

        val generatedCode = generateLensFile(classDecl, properties, hasCompanion)
        val packageName = classDecl.packageName.asString()
        val className = classDecl.simpleName.asString()
        // Together with the `kt` extension this produces `Person.lenses.kt` next to the source
        // package.
        val fileName = "$className.lenses"

        writeGeneratedFile(packageName, fileName, generatedCode, classDecl.containingFile!!)
    }

    /**
     * Validates that the class meets the requirements for @Lenses generation.
     *
     * @return true if valid, false otherwise (errors are logged)
     */
    private fun validateClass(classDecl: KSClassDeclaration): Boolean {
        // Must be a data class
        if (!classDecl.modifiers.contains(Modifier.DATA)) {
            logger.error(
                "@Lenses requires a data class",
                classDecl,
            )
            return false
        }

        // Must have a primary constructor
        val constructor = classDecl.primaryConstructor
        if (constructor == null) {
            logger.error(
                "@Lenses requires a primary constructor",
                classDecl,
            )
            return false
        }

        // The generated code names the class without type arguments
        if (classDecl.typeParameters.isNotEmpty()) {
            logger.error(
                "@Lenses requires a class without type parameters",
                classDecl,
            )
            return false
        }

        // Check for var parameters in constructor
        val allProperties = classDecl.getAllProperties()
        // Properties are matched to constructor parameters by name. `getAllProperties` also
        // returns body and inherited properties, which are dropped here.
        val constructorProperties = allProperties.filter { prop ->
            constructor.parameters.any { param -> param.name == prop.simpleName }
        }.toList()

        val varProperties = constructorProperties.filter { prop ->
            prop.isMutable // This checks if the property is a var
        }

        // Every `var` is reported before returning, so all offenders show up in one build.
        if (varProperties.isNotEmpty()) {
            varProperties.forEach { prop ->
                logger.error(
                    "@Lenses requires all constructor parameters to be val (found: var ${prop.simpleName.asString()})",
                    prop,
                )
            }
            return false
        }

        // Note: private constructor parameters are checked and skipped during extraction

        return true
    }

    /**
     * Extracts properties from the primary constructor.
     *
     * Constructor parameters whose matching property is private are excluded,
     * since they shouldn't be part of the public interface.
     */
    private fun extractProperties(
        classDecl: KSClassDeclaration,
        resolver: Resolver,
    ): List<PropertyInfo> {
        val allProperties = classDecl.getAllProperties().associateBy { it.simpleName.asString() }
        val constructor = classDecl.primaryConstructor!!

        return constructor.parameters.mapNotNull { param ->
            val name = param.name!!.asString()
            // A missing property (`null`) is not treated as private, so that parameter still gets
            // a lens.
            val prop = allProperties[name]

            // Skip if property is private - shouldn't have public lenses
            if (prop?.modifiers?.contains(Modifier.PRIVATE) == true) {
                return@mapNotNull null
            }

            val type = param.type.resolve()
            PropertyInfo(
                name = name,
                type = type,
                isNullable = type.isMarkedNullable,
                // A nullable field gets a plain lens: the nested wrapper needs a non-null target.
                hasLensAnnotation = !type.isMarkedNullable && hasLensAnnotation(type),
            )
        }
    }

    private fun hasLensAnnotation(type: KSType): Boolean {
        val declaration = type.declaration
        // Local and anonymous types have no qualified name and are never chained.
        val qualifiedName = declaration.qualifiedName?.asString() ?: return false
        // Only classes collected by this processor count. Any other type gets a plain `Lens` and
        // no chaining.
        return qualifiedName in lensedTypes
    }

    private fun hasCompanionObject(classDecl: KSClassDeclaration): Boolean {
        return classDecl.declarations.filterIsInstance<KSClassDeclaration>().any { it.isCompanionObject }
    }

    private fun generateLensFile(
        classDecl: KSClassDeclaration,
        properties: List<PropertyInfo>,
        hasCompanion: Boolean,
    ): String {
        val packageName = classDecl.packageName.asString()

        // Collect all type references that need imports
        val requiredImports = collectRequiredImports(properties, packageName)

        return buildString {
            // Package declaration
            appendLine("package $packageName")
            appendLine()

            // Imports
            appendLine("import tech.callabex.optik.core.Lens")
            // Needed for the `this + ...` lens composition in the generated getters.
            appendLine("import tech.callabex.optik.core.plus")

            // Auto-generated imports for custom types
            requiredImports.forEach { import ->
                appendLine("import $import")
            }
            appendLine()

            // NestedLens class
            append(generateNestedLensClass(classDecl, properties))
            appendLine()

            // Implementation object
            append(generateImplementationObject(classDecl, properties))
            appendLine()

            // Companion extensions (if any)
            if (hasCompanion) {
                append(generateCompanionExtensions(classDecl, properties))
            }
        }
    }

    private fun collectRequiredImports(properties: List<PropertyInfo>, currentPackage: String): Set<String> {
        val imports = mutableSetOf<String>()

        properties.forEach { prop ->
            // Collect imports from property type (recursively for nested types)
            collectTypeImports(prop.type, imports, currentPackage)

            // If the property type has @Lenses annotation, import the NestedLens class
            if (prop.hasLensAnnotation) {
                val typePackage = prop.type.declaration.packageName.asString()
                // Must match the name produced by `generateNestedLensClass` for that type.
                val nestedLensClass = "${prop.type.declaration.simpleName.asString()}NestedLens"

                // Add import for nested lens class if from different package
                if (typePackage.isNotEmpty() && typePackage != currentPackage) {
                    imports.add("$typePackage.$nestedLensClass")
                }
            }
        }

        return imports
    }

    /**
     * Recursively collects imports for a type and all its type arguments.
     * Only collects imports for types outside the default-imported packages.
     */
    private fun collectTypeImports(
        type: KSType,
        imports: MutableSet<String>,
        currentPackage: String,
    ) {
        val qualifiedName = type.declaration.qualifiedName?.asString()
        val packageName = type.declaration.packageName.asString()

        // Add import if it's from a different package and not imported by default
        if (qualifiedName != null && packageName.isNotEmpty() && packageName != currentPackage) {
            // Don't import types from the packages that every Kotlin file imports by default
            val shouldSkip = packageName in DEFAULT_IMPORTED_PACKAGES
            if (!shouldSkip) {
                imports.add(qualifiedName)
            }
        }

        // Recursively collect from type arguments
        type.arguments.forEach { arg ->
            arg.type?.resolve()?.let { argType ->
                collectTypeImports(argType, imports, currentPackage)
            }
        }
    }

    private fun generateNestedLensClass(
        classDecl: KSClassDeclaration,
        properties: List<PropertyInfo>,
    ): String {
        val className = classDecl.simpleName.asString()

        return buildString {
            // Delegating to `parent` lets the wrapper be used as a lens to the whole object while
            // also exposing per-field lenses. `parent` is no property, so a field may bear its name.
            appendLine("class ${className}NestedLens<S>(")
            appendLine("  parent: Lens<S, $className>")
            appendLine(") : Lens<S, $className> by parent {")
            appendLine()

            properties.forEach { prop ->
                val propName = prop.name

                if (prop.hasLensAnnotation) {
                    // Generate chaining lens for nested @Lenses types
                    val nestedTypeName = prop.type.declaration.simpleName.asString()
                    appendLine("  val $propName: ${nestedTypeName}NestedLens<S>")
                    appendLine("    get() = ${nestedTypeName}NestedLens(")
                    // Composes the outer path with this class's field lens: for `this`, a `Lens<S,
                    // Person>`, and `PersonLensesImpl.address: Lens<Person, Address>`, the result
                    // is a `Lens<S, Address>`. It is wrapped again so callers can keep chaining,
                    // e.g. `Person.address.street`.
                    appendLine("      this + ${className}LensesImpl.$propName")
                    appendLine("    )")
                } else {
                    // Generate regular lens field
                    val typeName = prop.type.toTypeName()
                    appendLine("  val $propName: Lens<S, $typeName>")
                    appendLine("    get() = this + ${className}LensesImpl.$propName")
                }
                appendLine()
            }

            appendLine("}")
        }
    }

    private fun generateImplementationObject(
        classDecl: KSClassDeclaration,
        properties: List<PropertyInfo>,
    ): String {
        val className = classDecl.simpleName.asString()

        return buildString {
            appendLine("internal object ${className}LensesImpl {")

            properties.forEach { prop ->
                val propName = prop.name
                // The setter relies on the data class `copy` with a named argument. This is why
                // `validateClass` insists on a data class with only `val` parameters.
                val lensImpl = """
          Lens(
            getter = { it.$propName },
            setter = { s, v -> s.copy($propName = v) }
          )
        """.trimIndent()

                // Even at the root, a nested `@Lenses` field is exposed as the nested type's
                // wrapper, so chaining works straight from the companion.
                if (prop.hasLensAnnotation) {
                    // Generate NestedLens wrapping for nested types
                    val nestedTypeName = prop.type.declaration.simpleName.asString()
                    appendLine("  val $propName: ${nestedTypeName}NestedLens<$className> =")
                    appendLine("    ${nestedTypeName}NestedLens(")
                    appendLine("      $lensImpl")
                    appendLine("    )")
                } else {
                    val typeName = prop.type.toTypeName()
                    appendLine("  val $propName: Lens<$className, $typeName> =")
                    appendLine("    $lensImpl")
                }
                appendLine()
            }

            appendLine("}")
        }
    }

    private fun generateCompanionExtensions(
        classDecl: KSClassDeclaration,
        properties: List<PropertyInfo>,
    ): String {
        val className = classDecl.simpleName.asString()
        // `Companion`, unless the companion object is declared with a name of its own
        val companionName = classDecl.declarations.filterIsInstance<KSClassDeclaration>()
            .first { it.isCompanionObject }.simpleName.asString()

        return buildString {
            properties.forEach { prop ->
                val propName = prop.name

                if (prop.hasLensAnnotation) {
                    val nestedTypeName = prop.type.declaration.simpleName.asString()
                    appendLine("val $className.$companionName.$propName: ${nestedTypeName}NestedLens<$className>")
                } else {
                    val typeName = prop.type.toTypeName()
                    appendLine("val $className.$companionName.$propName: Lens<$className, $typeName>")
                }
                // Companion extensions forward to the shared implementation object instead of
                // building new lenses on each access.
                appendLine("  get() = ${className}LensesImpl.$propName")
                appendLine()
            }
        }
    }

    private fun writeGeneratedFile(
        packageName: String,
        fileName: String,
        content: String,
        originatingFile: KSFile,
    ) {
        // Records the annotated class's file as the origin, so incremental builds regenerate the
        // output when that file changes.
        val file = codeGenerator.createNewFile(
            dependencies = Dependencies(aggregating = true, originatingFile),
            packageName = packageName,
            fileName = fileName,
            extensionName = "kt",
        )

        file.bufferedWriter().use { writer ->
            writer.write(content)
        }
    }

    /**
     * Emits simple names only, so the generated file depends on `collectRequiredImports` having
     * imported every non-builtin type. For `Map<String, List<Int>?>?` this yields exactly that
     * text. A star projection has no type and becomes `*`.
     */
    private fun KSType.toTypeName(): String {
        val baseType = declaration.simpleName.asString()

        if (arguments.isEmpty()) {
            return if (isMarkedNullable) "$baseType?" else baseType
        }

        val args = arguments.joinToString(", ") { arg ->
            arg.type?.resolve()?.toTypeName() ?: "*"
        }

        return if (isMarkedNullable) "$baseType<$args>?" else "$baseType<$args>"
    }
}
