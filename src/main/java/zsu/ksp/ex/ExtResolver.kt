package zsu.ksp.ex

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.symbol.KSDeclaration

/**
 * Adds one query on top of the standard KSP resolver, spanning all dependencies.
 */
interface ExtResolver : Resolver {

    /**
     * Get all declaration in the root packages, including all dependencies.
     */
    fun allDeclarationsWithDependencies(
        rootPackage: String = "",
        nameFilter: (String) -> Boolean = nameFilterAlwaysTrue
    ): Sequence<KSDeclaration>
}

/**
 * Accepts every name; handed this very value, the query skips name checks.
 */
val nameFilterAlwaysTrue: (String) -> Boolean = { true }
