package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessor

class BuilderProcessor : SymbolProcessor {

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
appendLine("    // Two-level nested builder for ${prop.name}: Map<$outerKeyTypeStr, PersistentMap<$innerKeyTypeStr, $innerElementTypeStr>>")
appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
appendLine("    @PublishedApi internal var _${prop.name}Builder: PersistentMap.Builder<$outerKeyTypeStr, PersistentMap<$innerKeyTypeStr, $innerElementTypeStr>>? = null")
// Sparse builders are only generated when inner values have their own builder class. Otherwise the
// inner map can only be read.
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
    // Pending sparse builders are folded into the base before the map builder is created, so edits
    // made through the context class are not lost once direct access starts.
    appendLine("                var flushed = _${prop.name}Base")
    appendLine("                for ((outerKey, innerBuilders) in _${prop.name}SparseBuilders) {")
    // Sparse entries are only created after the outer key was found in the base, so this skip only
    // drops keys that have since vanished from the base.
    appendLine("                    var innerMap = flushed[outerKey] ?: continue")
    appendLine("                    for ((innerKey, builder) in innerBuilders) {")
    appendLine("                        innerMap = innerMap.put(innerKey, builder.build())")
    appendLine("                    }")
    appendLine("                    flushed = flushed.put(outerKey, innerMap)")
    appendLine("                }")
    // After this the map builder is non-null, so the context class writes straight into it and the
    // sparse path is not used again.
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
    appendLine("                val innerMap = builder._${prop.name}Builder!![outerKey]")
    appendLine("                    ?: throw NoSuchElementException(\"Outer key not found: \$outerKey\")")
    appendLine("                val existing = innerMap[innerKey]")
    appendLine("                    ?: throw NoSuchElementException(\"Inner key not found: \$innerKey\")")
    appendLine("                val elementBuilder = $innerBuilderClass.from(existing)")
    appendLine("                elementBuilder.block()")
    // Inner maps are persistent, so the updated copy has to be stored back under the outer key.
    appendLine("                builder._${prop.name}Builder!![outerKey] = innerMap.put(innerKey, elementBuilder.build())")
    appendLine("            } else {")
    appendLine("                val innerMap = builder._${prop.name}Base[outerKey]")
    appendLine("                    ?: throw NoSuchElementException(\"Outer key not found: \$outerKey\")")
    // The outer entry is created before the inner key is checked, so a missing inner key leaves an
    // empty map behind. The flush loop then just passes over it.
    appendLine("                val sparseForKey = builder._${prop.name}SparseBuilders.getOrPut(outerKey) { mutableMapOf() }")
    // The same element builder is reused for repeated calls on one key, so later blocks add to
    // earlier ones. The existing value is read and converted only the first time.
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
    // Presence is checked against whichever store is current, so the delegated call below cannot
    // throw.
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
    // This is a read-only view. Without a value builder there is no generated way to edit a single
    // inner entry.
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
}
