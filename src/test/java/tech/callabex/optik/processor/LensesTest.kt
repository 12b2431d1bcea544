/*
 * Checks the code that @Lenses generates: one compilation of the Person, Money and Leg sources is
 * called for plain gets and sets, edge cases of property types, and chained lenses. Further
 * compiles check that private properties get no lens and that invalid classes are reported.
 * Results are compared as the toString output of the values the sample functions return.
 */
package tech.callabex.optik.processor

import com.tschuchort.compiletesting.KotlinCompilation.ExitCode
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCompilerApi::class)
class LensesTest {
    companion object {
        /**
         * Money comes from package other and secret is private, covering imports of outside types
         * and the property that gets no lens.
         */
        private const val PERSON = """
            package sample

            import other.Money
            import tech.callabex.optik.core.Lenses

            @Lenses data class Address(val street: String, val city: String)

            @Lenses data class Person(
                val name: String,
                val address: Address,
                val wallet: Money,
                private val secret: String,
            ) { companion object }

            val ada = Person("Ada", Address("Old Road", "London"), Money(1), "s")
        """
        private const val MONEY = "package other\n\ndata class Money(val cents: Long)"
        /**
         * A companion named Named, a nullable property and kotlin.time.Duration, which needs an
         * import; Trip has no companion, so its lens is reached as TripLensesImpl.
         */
        private const val LEG = """
            package sample

            import kotlin.time.Duration
            import tech.callabex.optik.core.Lenses

            @Lenses data class Leg(val parent: Address, val via: Address?, val time: Duration) { companion object Named }

            @Lenses data class Trip(val leg: Leg)

            val leg = Leg(Address("A", "B"), null, Duration.ZERO)
        """

        private val result by lazy {
            // The functions are appended to PERSON so they land in the first source, in package
            // sample, where call looks for them.
            compile(
                PERSON + """
                fun lenses() = listOf(
                    Person.name.get(ada),
                    Person.wallet.set(ada, Money(2)),
                    PersonLensesImpl.name.set(ada, "Grace"),
                    PersonLensesImpl.wallet.get(ada),
                )

                fun edges() = listOf(Leg.via.set(leg, Address("C", "D")), Leg.time.get(leg))

                fun chained() = listOf(
                    Person.address.street.get(ada),
                    Person.address.street.set(ada, "New Street"),
                    TripLensesImpl.leg.parent.city.set(Trip(leg), "E"),
                )
                """,
                MONEY,
                LEG
            )
        }
    }

    @Test
    fun `lenses get and set each field, import types of other packages, and skip private properties`() {
        assertEquals(ExitCode.OK, result.exitCode, result.messages)
        // Setting wallet to Money(2) leaves the name alone, and setting the name leaves wallet at
        // 1; each set changes only its own field.
        assertEquals(
            "[Ada, Person(name=Ada, address=Address(street=Old Road, city=London), wallet=Money(cents=2), secret=s), " +
                "Person(name=Grace, address=Address(street=Old Road, city=London), wallet=Money(cents=1), secret=s), " +
                "Money(cents=1)]",
            result.call("lenses").toString()
        )
        assertEquals(
            "[Leg(parent=Address(street=A, city=B), via=Address(street=C, city=D), time=0s), 0s]",
            result.call("edges").toString()
        )

        // LEG is not needed here; the call fails to compile because no lens exists for the private
        // secret.
        val usesPrivate = compile(PERSON + "\nfun secret() = Person.secret", MONEY)
        assertEquals(ExitCode.COMPILATION_ERROR, usesPrivate.exitCode)
        assertTrue("Unresolved reference 'secret'" in usesPrivate.messages, usesPrivate.messages)
    }

    @Test
    fun `a lens to another Lenses class chains into its fields`() {
        // Traced: Trip(leg) set through leg, parent and city changes only city, B becoming E,
        // three levels deep.
        assertEquals(
            "[Old Road, Person(name=Ada, address=Address(street=New Street, city=London), wallet=Money(cents=1), secret=s), " +
                "Trip(leg=Leg(parent=Address(street=A, city=E), via=null, time=0s))]",
            result.call("chained").toString()
        )
    }

    @Test
    fun `a class that is not a data class, is generic, or has var properties, is refused`() {
        val refused = compile(
            """
            package sample

            import tech.callabex.optik.core.Lenses

            @Lenses class Plain(val a: Int)

            @Lenses data class Vars(var x: Int, var y: Int, val z: Int)

            @Lenses data class Box<T>(val value: T)
            """
        )
        // All problems are reported in one run: both var parameters are named while the val z is
        // not, and each of the three classes yields its own error.
        assertEquals(ExitCode.COMPILATION_ERROR, refused.exitCode)
        assertTrue("@Lenses requires a data class" in refused.messages, refused.messages)
        assertTrue("@Lenses requires all constructor parameters to be val (found: var x)" in refused.messages, refused.messages)
        assertTrue("(found: var y)" in refused.messages, refused.messages)
        assertFalse("var z" in refused.messages, refused.messages)
        assertTrue("@Lenses requires a class without type parameters" in refused.messages, refused.messages)
    }
}
