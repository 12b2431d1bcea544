package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessor

class BuilderProcessor : SymbolProcessor {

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
        appendLine()
        appendLine("    // Two-level nested builder for ${prop.name}: Map<$outerKeyTypeStr, PersistentList<$innerElementTypeStr>>")
        appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
        appendLine("    @PublishedApi internal var _${prop.name}Builder: PersistentMap.Builder<$outerKeyTypeStr, PersistentList<$innerElementTypeStr>>? = null")
        if (innerBuilderClass != null) {
            // Edits to single elements are collected here, keyed by map key and then list index,
            // until the map builder is needed. Before that, element edits never copy the
            // persistent map.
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
            // Keys missing from the base map are skipped, so their pending builders are dropped
            // rather than raising an error.
            appendLine("                    var list = flushed[key] ?: continue")
            appendLine("                    for ((index, builder) in indexBuilders) {")
            appendLine("                        list = list.set(index, builder.build())")
            appendLine("                    }")
            appendLine("                    flushed = flushed.put(key, list)")
            appendLine("                }")
            // Clearing keeps pending builders from being applied a second time. From now on the
            // element DSL edits the map builder directly, so nothing new lands in this sparse map.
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
        appendLine("    inline fun $singularName(key: $outerKeyTypeStr, block: $contextClassName.() -> Unit) {")
        // The key is not checked here. NoSuchElementException is thrown later, when the context
        // reads an element or the list.
        appendLine("        val context = $contextClassName(this, key)")
        appendLine("        context.block()")
        appendLine("    }")
        appendLine()
        appendLine("    /**")
        appendLine("     * Access elements in the list at [key] via nested builder DSL, or no-op if key is absent.")
        appendLine("     */")
        appendLine("    inline fun ${singularName}OrNull(key: $outerKeyTypeStr, block: $contextClassName.() -> Unit) {")
        // This reads whichever map is current without using the public getter, so checking for a
        // key never forces a flush or creates the map builder.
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
            // Once the map builder exists, each call builds the element right away and replaces
            // the list, because the sparse map is no longer flushed.
            appendLine("            if (builder._${prop.name}Builder != null) {")
            appendLine("                val list = builder._${prop.name}Builder!![key]")
            appendLine("                    ?: throw NoSuchElementException(\"Key not found: \$key\")")
            // Negative indexes are rejected here as well, before list[index] is read.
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
            // getOrPut reuses the same element builder for repeated calls on the same key and
            // index, so successive blocks build on each other. The result is built only when the
            // map builder is flushed.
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
            // The bounds are checked first, so the delegated call cannot throw for a missing key
            // or an index out of range.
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
            appendLine("        val list: PersistentList<$innerElementTypeStr>")
            // Without inner builders there is never any pending sparse state, so reading the
            // current map is enough.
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
}
