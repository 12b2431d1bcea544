/*
 * Checks that KSP loads both processors through the service registration and that one compile
 * writes a lenses file for Point and a builder file for Counter.
 */
package tech.callabex.optik.processor

import com.tschuchort.compiletesting.KotlinCompilation.ExitCode
import com.tschuchort.compiletesting.sourcesGeneratedBySymbolProcessor
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCompilerApi::class)
class RegistrationTest {
    @Test
    fun `KSP finds both processors and one run writes lenses and a builder`() {
        val result = compile(
            """
            package sample

            import tech.callabex.optik.core.Builder
            import tech.callabex.optik.core.Lenses

            @Lenses data class Point(val x: Int, val y: Int) { companion object }

            @Builder data class Counter(val count: Int, val label: String)

            fun run() = listOf(Point.y.get(Point(1, 2)), Counter(1, "a").mutate { count += 41 })
            """
        )
        assertEquals(ExitCode.OK, result.exitCode, result.messages)
        // One generated file per annotated class, named after the class with a .lenses.kt or
        // .builder.kt suffix.
        assertEquals(
            setOf("Point.lenses.kt", "Counter.builder.kt"),
            result.sourcesGeneratedBySymbolProcessor.map { it.name }.toSet()
        )
        // Point(1, 2) gives y as 2, and count 1 plus 41 gives 42 with label unchanged.
        assertEquals("[2, Counter(count=42, label=a)]", result.call("run").toString())
    }
}
