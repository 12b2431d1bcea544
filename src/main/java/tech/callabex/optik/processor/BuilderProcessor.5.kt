package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessor

class BuilderProcessor : SymbolProcessor {
    // Emits the backing fields, flushing accessor and per-element mutation functions for a
    // list or map property whose elements have their own builders; other collection types emit nothing.
    private fun generateSparseCollectionFields(prop: BuilderPropertyInfo): String = buildString {
        val typeStr = prop.type.toTypeName()
        // Callers must supply an element type for list and map properties. A null value here
        // throws before anything is emitted.
        val elementTypeStr = prop.elementType!!.toTypeName()
        val elementTypeName = prop.elementType.declaration.simpleName.asString()
        val singularName = singularize(prop.name)

        when (prop.collectionType) {
            CollectionType.LIST -> {
                appendLine()
                appendLine("    // Sparse list builder for ${prop.name}")
                appendLine("    @PublishedApi internal var _${prop.name}Base: $typeStr = _${prop.name}Base")
                // A null value means no flush has happened yet, and mutations go to the sparse
                // builders. Once it is set, it stays set.
                appendLine("    @PublishedApi internal var _${prop.name}Builder: PersistentList.Builder<$elementTypeStr>? = null")
                appendLine("    @PublishedApi internal val _${prop.name}SparseBuilders = mutableMapOf<Int, ${elementTypeName}Builder>()")
                appendLine()
                appendLine("    /**")
                appendLine("     * Direct access to the ${prop.name} list builder.")
                appendLine("     * Accessing this flushes any pending sparse builders.")
                appendLine("     */")
                appendLine("    val ${prop.name}: PersistentList.Builder<$elementTypeStr>")
                appendLine("        get() {")
                appendLine("            if (_${prop.name}Builder == null) {")
                appendLine("                var flushed = _${prop.name}Base")
                // Pending element builders are applied onto the base once, then cleared so they
                // cannot be applied twice. From here on the list builder is the only source of
                // truth, and every per-element call takes the non-null branch.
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
                // In this branch the index is checked by the list builder itself, not by the
                // explicit check in the else branch.
                appendLine("            _${prop.name}Builder!![index] = _${prop.name}Builder!![index].mutate(block)")
                appendLine("        } else {")
                // The bounds check runs before getOrPut so that an invalid index never gets a
                // pending builder that would later break the flush's set(index). For example,
                // index 3 on a size-3 base throws here.
                appendLine("            if (index < 0 || index >= _${prop.name}Base.size) {")
                appendLine("                throw IndexOutOfBoundsException(\"Index \$index out of bounds for size \${_${prop.name}Base.size}\")")
                appendLine("            }")
                // Repeated calls for the same index reuse one builder, so their edits accumulate
                // and the element is built only once, at flush time.
                appendLine("            val builder = _${prop.name}SparseBuilders.getOrPut(index) {")
                appendLine("                ${elementTypeName}Builder.from(_${prop.name}Base[index])")
                appendLine("            }")
                appendLine("            builder.block()")
                appendLine("        }")
                appendLine("    }")
            }
            CollectionType.MAP -> {
                // Map properties additionally require a key type.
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
                // put also inserts keys that are missing from the base, which the OrCreate variant
                // relies on.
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
                // The lookup and the throw happen only when no builder is pending for the key, so
                // a key already pending is not looked up in the base again.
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
                appendLine("    inline fun ${singularName}OrCreate(")
                appendLine("        key: $keyTypeStr,")
                appendLine("        default: () -> $elementTypeStr,")
                appendLine("        block: ${elementTypeName}Builder.() -> Unit")
                appendLine("    ) {")
                appendLine("        if (_${prop.name}Builder != null) {")
                // default() is evaluated only when the key is absent from the flushed builder.
                appendLine("            val current = _${prop.name}Builder!![key] ?: default()")
                appendLine("            _${prop.name}Builder!![key] = current.mutate(block)")
                appendLine("        } else {")
                appendLine("            val builder = _${prop.name}SparseBuilders.getOrPut(key) {")
                // default() runs only on the first call for an absent key. Later calls reuse the
                // pending builder and ignore their default.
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
                // A key added through the OrCreate variant exists only among the pending builders,
                // so both are checked. The getOrPut fallback below runs only for keys that are
                // absent from the pending builders and therefore present in the base, which is why
                // its non-null assertion holds.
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
}
