/*
 * Hands KSP a LensesProcessor whenever KSP asks this provider to create its symbol processor.
 */
package tech.callabex.optik.processor

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

/**
 * Service provider for the Lenses KSP processor.
 */
class LensesProcessorProvider : SymbolProcessorProvider {
  override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
    // The processor receives just the code generator, for writing output files, and the logger for
    // diagnostics.
    return LensesProcessor(environment.codeGenerator, environment.logger)
  }
}
