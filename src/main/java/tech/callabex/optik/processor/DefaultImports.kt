package tech.callabex.optik.processor

/**
 * The packages whose types every Kotlin/JVM file sees without an import. Types of any other
 * package, such as `kotlin.time`, must be imported by the generated files.
 */
internal val DEFAULT_IMPORTED_PACKAGES = setOf(
    "kotlin", "kotlin.annotation", "kotlin.collections", "kotlin.comparisons", "kotlin.io",
    "kotlin.jvm", "kotlin.ranges", "kotlin.sequences", "kotlin.text",
)
