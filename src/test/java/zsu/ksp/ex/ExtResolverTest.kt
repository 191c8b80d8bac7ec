/*
 * Tests ExtResolverImpl against the resolver that KSP1 passes to a processor while it compiles the
 * two sample files. list runs ListDeclarations over those files and returns the qualified names it
 * found. withResolver wraps any query in a throwaway processor and returns that query's result.
 * Each test checks one thing: plain lookups, recursion into sub-packages and into dependencies,
 * qualified names in the filter, the no-argument defaults, and the rejection of a resolver that is
 * not KSP1's own.
 */
package zsu.ksp.ex

import com.google.devtools.ksp.getClassDeclarationByName
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.tschuchort.compiletesting.SourceFile
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import zsu.ksp.ex.example.ListDeclarations
import zsu.ksp.ex.example.runKsp
import zsu.ksp.ex.impl.ExtResolverImpl

class ExtResolverTest {
    /**
     * Paths are relative to the working directory, so the tests must run from the project root.
     */
    private val sources = listOf("B.kt", "C.kt").map { SourceFile.fromPath(File("src/test/sample", it)) }

    private fun list(rootPackage: String, nameFilter: (String) -> Boolean = nameFilterAlwaysTrue) =
        ListDeclarations(rootPackage, nameFilter).also { runKsp(sources, it) }.names.toSet()

    /** Runs [action] on the resolver KSP hands the processor and returns what it gave. */
    private fun <T> withResolver(action: (Resolver) -> T): T {
        // Collects the result of each process call. first() returns the first round's result and
        // throws if process never ran.
        val results = mutableListOf<T>()
        runKsp(sources, object : SymbolProcessor, SymbolProcessorProvider {
            override fun create(environment: SymbolProcessorEnvironment) = this
            // Returning an empty list defers no symbols to a later round.
            override fun process(resolver: Resolver) = emptyList<KSAnnotated>().also { results += action(resolver) }
        })
        return results.first()
    }

    @Test
    fun standardCallsGoToKspResolver() {
        val name = withResolver { ExtResolverImpl(it).getClassDeclarationByName("a.b.Foo")?.qualifiedName?.asString() }
        assertEquals("a.b.Foo", name)
    }

    @Test
    fun packageQuerySpansSubPackagesAndDependencies() {
        // Package a declares nothing itself. Reaching a.b.c.Deep shows the query recurses from a
        // through a.b into a.b.c.
        assertEquals(setOf("a.b.Foo", "a.b.bar", "a.b.baz", "a.b.Qux", "a.b.c.Deep"), list("a"))
        val collections = list("kotlin.collections")
        // A class, a function, a property and a type alias of kotlin-stdlib.
        val expected = listOf("List", "listOf", "lastIndex", "ArrayList").map { "kotlin.collections.$it" }
        assertTrue(collections.containsAll(expected))
        // Every name keeps the root's prefix, so no declaration from outside the root leaks in.
        assertTrue(collections.all { it.startsWith("kotlin.collections.") })
    }

    @Test
    fun nameFilterSeesQualifiedNames() {
        // The filter compares full names such as "a.b.Foo". If it were given simple names, nothing
        // would match and the set would be empty.
        assertEquals(setOf("a.b.Foo", "a.b.c.Deep"), list("a") { it == "a.b.Foo" || it == "a.b.c.Deep" })
    }

    @Test
    fun defaultsSpanWholeModule() {
        val names = withResolver { r ->
            ExtResolverImpl(r).allDeclarationsWithDependencies().map { it.qualifiedName?.asString() }.toSet()
        }
        assertTrue(names.containsAll(listOf("a.b.Foo", "a.b.c.Deep", "kotlin.collections.List")))
    }

    @Test
    fun onlyKsp1ResolverIsAccepted() {
        // The delegating wrapper implements Resolver but is not KSP1's resolver class. runCatching
        // captures the constructor's failure so withResolver can return it.
        val failure = withResolver { r -> runCatching { ExtResolverImpl(object : Resolver by r {}) }.exceptionOrNull() }
        assertIs<ClassCastException>(failure)
    }
}
