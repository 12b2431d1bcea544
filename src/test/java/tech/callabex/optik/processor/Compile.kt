@file:OptIn(ExperimentalCompilerApi::class)

package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.tschuchort.compiletesting.JvmCompilationResult
import com.tschuchort.compiletesting.KotlinCompilation
import com.tschuchort.compiletesting.SourceFile
import com.tschuchort.compiletesting.configureKsp
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import java.io.File
import java.util.ServiceLoader

/** Compiles [sources], against [classpath] too, with the processors that KSP finds through the service registration. */
fun compile(vararg sources: String, classpath: List<File> = emptyList()): JvmCompilationResult = KotlinCompilation().apply {
    this.sources = sources.mapIndexed { i, text -> SourceFile.kotlin("Source$i.kt", text) }
    inheritClassPath = true
    classpaths = classpath
    configureKsp { symbolProcessorProviders += ServiceLoader.load(SymbolProcessorProvider::class.java) }
}.compile()

/** Calls the top-level function [name], without arguments, of the first source, in package `sample`. */
fun JvmCompilationResult.call(name: String): Any? =
    classLoader.loadClass("sample.Source0Kt").getMethod(name).invoke(null)
