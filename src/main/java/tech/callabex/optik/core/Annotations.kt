package tech.callabex.optik.core

import kotlin.reflect.KClass

/**
 * Marks a data class for which LensesProcessor generates `<Class>.lenses.kt`.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class Lenses

/**
 * Marks a data class for which BuilderProcessor generates `<Class>.builder.kt`.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class Builder

/**
 * Names a hand-written builder for a class: [builderClass] must have a companion `from(value)` and
 * a `build()`, and generated builders edit properties of the marked type through it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class ManualBuilder(val builderClass: KClass<*>)
