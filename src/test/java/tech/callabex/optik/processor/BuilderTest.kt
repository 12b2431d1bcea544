/*
 * Checks the code that @Builder generates by compiling sample sources with the processors, then
 * calling their functions and comparing the toString of what they return. One shared compilation
 * covers plain properties, persistent collections, nested and hand-written builders, element
 * editors for lists and maps, and maps whose values are lists or maps. A separate compile checks
 * that a non-data class is rejected. Each function mutates a value and returns the result with any
 * extra facts, so a single string pins down every edit.
 */
package tech.callabex.optik.processor

import com.tschuchort.compiletesting.KotlinCompilation.ExitCode
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCompilerApi::class)
class BuilderTest {
    companion object {
        /**
         * Compiled lazily once and shared by the tests below; only the first checks the exit code,
         * so after a failed compile the others fail at call instead.
         */
        private val result by lazy {
            // Label comes from a library, so its @Builder is not among this compile's symbols.
            val library = compile("package other\n\nimport tech.callabex.optik.core.Builder\n\n@Builder data class Label(val text: String)")
            // Adding the library's output to the classpath lets sample import Label, so labels
            // exercises editing elements whose class was compiled elsewhere.
            compile(
                """
                package sample

                import kotlinx.collections.immutable.*
                import kotlin.time.Duration
                import other.Label
                import tech.callabex.kimera.PersistentKimeraMap
                import tech.callabex.optik.core.Builder
                import tech.callabex.optik.core.ManualBuilder

                @Builder data class Address(val street: String, val city: String)

                @Builder data class Task(val title: String, val done: Boolean)

                @ManualBuilder(builderClass = MoneyBuilder::class)
                data class Money(val cents: Long)

                class MoneyBuilder(var cents: Long) {
                    fun build() = Money(cents)
                    companion object { fun from(money: Money) = MoneyBuilder(money.cents) }
                }

                @Builder data class Bag(
                    val name: String,
                    val count: Int,
                    val tags: PersistentList<String>,
                    val ids: PersistentSet<Int>,
                    val scores: PersistentMap<String, Int>,
                    val extras: PersistentKimeraMap,
                    val wait: Duration,
                )

                fun simple(): List<Any?> {
                    val bag = Bag("a", 1, persistentListOf("x"), persistentSetOf(1), persistentMapOf("k" to 1), PersistentKimeraMap.empty(), Duration.ZERO)
                    val out = bag.mutate {
                        name = "b"
                        count++
                        tags.add("y")
                        ids.remove(1)
                        scores["k"] = 2
                        extras["e"] = true
                    }
                    val untouched = bag.mutate { name = "c" }
                    return listOf(out, untouched.tags === bag.tags && untouched.extras === bag.extras)
                }

                @Builder data class Person(val home: Address, val work: Address, val salary: Money)

                fun nested() = Person(Address("h", "L"), Address("w", "L"), Money(100)).mutate {
                    home { street = "h2" }
                    work { street = "lost" }
                    work = Address("w2", "B")
                    salary { cents += 5 }
                }

                @Builder data class Board(
                    val tasks: PersistentList<Task>,
                    val entries: PersistentMap<String, Task>,
                    val costs: PersistentList<Money>,
                    val labels: PersistentList<Label>,
                )

                fun elements(): List<Any?> {
                    val board = Board(
                        persistentListOf(Task("a", false), Task("b", false)),
                        persistentMapOf("x" to Task("x", false)),
                        persistentListOf(Money(1)),
                        persistentListOf(Label("l")),
                    )
                    val out = board.mutate {
                        task(1) { title = "b2" }
                        task(1) { done = true }
                        tasks.add(Task("c", false))
                        task(2) { title = "c2" }
                        entryOrCreate("y", { Task("new", false) }) { done = true }
                        entryOrNull("z") { title = "never" }
                        entry("x") { title = "x2" }
                        cost(0) { cents = 9 }
                        label(0) { text = "l2" }
                    }
                    val outOfRange = runCatching { board.mutate { task(2) {} } }.exceptionOrNull()
                    val missing = runCatching { board.mutate { entry("z") {} } }.exceptionOrNull()
                    return listOf(out, outOfRange?.javaClass?.simpleName, missing?.javaClass?.simpleName)
                }

                @Builder data class Plan(
                    val groups: PersistentMap<String, PersistentList<Task>>,
                    val boards: PersistentMap<String, PersistentMap<String, Task>>,
                    val words: PersistentMap<String, PersistentList<String>>,
                    val cells: PersistentMap<String, PersistentMap<String, Int>>,
                )

                fun twoLevel(): List<Any?> {
                    val plan = Plan(
                        persistentMapOf("g" to persistentListOf(Task("a", false), Task("b", false))),
                        persistentMapOf("b" to persistentMapOf("t" to Task("t", false), "u" to Task("u", false))),
                        persistentMapOf("n" to persistentListOf("one")),
                        persistentMapOf("r" to persistentMapOf("c" to 1)),
                    )
                    val seen = mutableListOf<Any>()
                    val out = plan.mutate {
                        group("g") { task(0) { title = "a2" } }
                        groupOrNull("none") { task(0) { title = "never" } }
                        group("g") { taskOrNull(9) { title = "never" } }
                        board("b") { task("t") { done = true } }
                        board("b") { taskOrNull("none") { done = true } }
                        groups.put("h", persistentListOf(Task("h", false)))
                        boards.size
                        group("g") { task(1) { done = true } }
                        board("b") { task("u") { title = "u2" } }
                        word("n") { seen.add(list) }
                        cell("r") { seen.add(map) }
                    }
                    return listOf(out.groups, out.boards, seen)
                }
                """,
                classpath = listOf(library.outputDirectory)
            )
        }
    }

    /**
     * Traced: count goes from 1 to 2, removing 1 leaves ids empty, scores maps k to 2 and extras
     * gains e, while wait keeps 0s. The trailing true shows that a mutate setting only name hands
     * back the very same tags and extras instances.
     */
    @Test
    fun `mutate sets simple properties and edits collections through their builders`() {
        assertEquals(ExitCode.OK, result.exitCode, result.messages)
        assertEquals(
            "[Bag(name=b, count=2, tags=[x, y], ids=[], scores={k=2}, extras={e=true}, wait=0s), true]",
            result.call("simple").toString()
        )
    }

    @Test
    fun `nested and manual builders edit a property, and setting it drops the pending builder`() {
        assertEquals(
            "Person(home=Address(street=h2, city=L), work=Address(street=w2, city=B), salary=Money(cents=105))",
            result.call("nested").toString()
        )
    }

    /**
     * Edits to one element add up, so task 1 ends as b2 and done. An element appended with
     * tasks.add is editable at index 2 in the same block. entryOrCreate builds the missing y and
     * then edits it, entryOrNull skips the absent z, and cost and label reach manual and library
     * classes. On the untouched board, index 2 of two tasks and the absent key z end in the two
     * exceptions named.
     */
    @Test
    fun `elements of lists and maps are edited one by one`() {
        assertEquals(
            "[Board(tasks=[Task(title=a, done=false), Task(title=b2, done=true), Task(title=c2, done=false)], " +
                "entries={x=Task(title=x2, done=false), y=Task(title=new, done=true)}, " +
                "costs=[Money(cents=9)], labels=[Label(text=l2)]), " +
                "IndexOutOfBoundsException, NoSuchElementException]",
            result.call("elements").toString()
        )
    }

    /**
     * Only g, b, n and r exist, so every OrNull call skips and no title or done is set to never.
     * The second group g edit still sees a2 after groups.put added h, giving a2 and b done. For
     * String and Int values the context exposes list and map, which collect [one] and {c=1}.
     */
    @Test
    fun `maps of lists and maps of maps are edited through a context`() {
        assertEquals(
            "[{g=[Task(title=a2, done=false), Task(title=b, done=true)], h=[Task(title=h, done=false)]}, " +
                "{b={t=Task(title=t, done=true), u=Task(title=u2, done=false)}}, " +
                "[[one], {c=1}]]",
            result.call("twoLevel").toString()
        )
    }

    /**
     * Compiled on its own, so this expected error cannot break the shared compilation the other
     * tests use.
     */
    @Test
    fun `a class that is not a data class is refused`() {
        val refused = compile(
            "package sample\n\nimport tech.callabex.optik.core.Builder\n\n@Builder class Plain(val a: Int)"
        )
        assertEquals(ExitCode.COMPILATION_ERROR, refused.exitCode)
        assertTrue("@Builder requires a data class" in refused.messages, refused.messages)
    }
}
