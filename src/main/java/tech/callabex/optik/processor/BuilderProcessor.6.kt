package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessor

class BuilderProcessor : SymbolProcessor {

    // Builds the source text of the sparse manual-builder members for a collection property,
    // in list or map form; other collection kinds produce nothing.
    private fun generateSparseManualBuilderCollectionFields(prop: BuilderPropertyInfo): String = buildString {
        val typeStr = prop.type.toTypeName()
        // The list and map forms require elementType and elementManualBuilder. Both are read
        // before the when, so a null fails generation even for other collection kinds.
        val elementType = prop.elementType!!
        val elementTypeStr = elementType.toTypeName()
        val builderClass = prop.elementManualBuilder!!
        // Only the simple name of the builder class is written into the generated code.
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
                // Persistent set and put return new collections, so the base value itself is not
                // modified by the flush.
                appendLine("                var flushed = _${prop.name}Base")
                appendLine("                for ((index, builder) in _${prop.name}SparseBuilders) {")
                appendLine("                    flushed = flushed.set(index, builder.build())")
                appendLine("                }")
                // Clearing is required so the same sparse edits are never applied a second time.
                // The non-null builder also keeps this flush from running again.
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
                // Once the full builder exists, the sparse map is empty and never read again, so
                // edits must go straight to the builder.
                appendLine("        if (_${prop.name}Builder != null) {")
                appendLine("            val current = _${prop.name}Builder!![index]")
                appendLine("            val builder = $builderSimpleName.from(current)")
                appendLine("            builder.block()")
                appendLine("            _${prop.name}Builder!![index] = builder.build()")
                appendLine("        } else {")
                // This bounds check runs before any sparse builder is created, so every stored
                // index is valid for the set call during the flush.
                appendLine("            if (index < 0 || index >= _${prop.name}Base.size) {")
                appendLine("                throw IndexOutOfBoundsException(\"Index \$index out of bounds for size \${_${prop.name}Base.size}\")")
                appendLine("            }")
                // getOrPut hands back the same nested builder on repeated calls for one index, so
                // successive blocks accumulate. It is built only once, when the flush runs.
                appendLine("            val builder = _${prop.name}SparseBuilders.getOrPut(index) {")
                appendLine("                $builderSimpleName.from(_${prop.name}Base[index])")
                appendLine("            }")
                appendLine("            builder.block()")
                appendLine("        }")
                appendLine("    }")
            }
            CollectionType.MAP -> {
                // The map form also requires a key type.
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
                // put inserts keys created through default() that the base lacks, and replaces the
                // rest.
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
                // A key absent from the builder yields null here and is reported as not found.
                appendLine("            val current = _${prop.name}Builder!![key]")
                appendLine("                ?: throw NoSuchElementException(\"Key not found: \$key\")")
                appendLine("            val builder = $builderSimpleName.from(current)")
                appendLine("            builder.block()")
                appendLine("            _${prop.name}Builder!![key] = builder.build()")
                appendLine("        } else {")
                // The throw happens inside the getOrPut lambda, so a missing key leaves no entry
                // behind in the sparse map.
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
                // In this branch default() runs only when the key is absent from the builder. In
                // the sparse branch below it runs only on the first touch of a key, and later
                // calls reuse that builder and ignore default.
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
                // Sparse builders are checked too, so keys first added by the OrCreate variant
                // stay editable. For such a key getOrPut returns the stored builder without
                // running its lambda, so the !! only runs for keys present in the base.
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

}
