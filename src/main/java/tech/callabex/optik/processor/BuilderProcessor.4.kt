package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessor

class BuilderProcessor : SymbolProcessor {

    /**
     * Generate the content of the nested builder fields block.
     */
    private fun generateNestedBuilderFields(prop: BuilderPropertyInfo): String = buildString {
        // The nested builder's name is this simple name plus "Builder", so a property of type
        // Address uses AddressBuilder and its companion from().
        val typeName = prop.type.declaration.simpleName.asString()
        val typeStr = prop.type.toTypeName()

        appendLine()
        appendLine("    // Nested builder fusion for ${prop.name}")
        // @PublishedApi lets the public inline DSL function emitted below reach these internal
        // fields.
        appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
        appendLine("    @PublishedApi internal var _${prop.name}Builder: ${typeName}Builder? = null")
        appendLine()
        appendLine("    /** Get or set the ${prop.name} property. Setting clears any pending nested builder. */")
        appendLine("    var ${prop.name}: $typeStr")
        // Each read with a pending builder calls build() again; the base is returned only while no
        // builder exists.
        appendLine("        get() = _${prop.name}Builder?.build() ?: _${prop.name}Base")
        appendLine("        set(value) {")
        appendLine("            _${prop.name}Base = value")
        // Clearing the builder makes later reads return the assigned value, not the builder's
        // earlier state.
        appendLine("            _${prop.name}Builder = null")
        appendLine("        }")
        appendLine()
        appendLine("    /** Apply mutations to ${prop.name} via nested builder DSL. */")
        appendLine("    inline fun ${prop.name}(block: ${typeName}Builder.() -> Unit) {")
        // The builder is seeded from the base once, so repeated DSL calls add up on the same
        // builder.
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
        val typeStr = prop.type.toTypeName()
        // Callers must only pass properties with a manual builder class; a null throws here.
        val builderClass = prop.manualBuilderClass!!
        // The emitted code names the builder by its simple name: "a.b.C" becomes "C", and a name
        // without dots is kept whole.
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

}
