package tech.callabex.optik.core

/**
 * Gets a part [A] of a whole [S], and sets it by returning a new whole.
 */
interface Lens<S, A> {
  fun get(source: S): A

  fun set(source: S, value: A): S
}

fun <S, A> Lens(getter: (S) -> A, setter: (S, A) -> S): Lens<S, A> = object : Lens<S, A> {
  override fun get(source: S): A = getter(source)

  override fun set(source: S, value: A): S = setter(source, value)
}

/**
 * Composes two lenses: the result reads [other]'s part inside this lens's part, and writes it back
 * through both.
 */
operator fun <A, B, C> Lens<A, B>.plus(other: Lens<B, C>): Lens<A, C> = Lens(
  getter = { other.get(get(it)) },
  setter = { s, v -> set(s, other.set(get(s), v)) }
)
