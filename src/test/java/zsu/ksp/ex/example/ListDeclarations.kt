package zsu.ksp.ex.example

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.tschuchort.compiletesting.KotlinCompilation
import com.tschuchort.compiletesting.SourceFile
import com.tschuchort.compiletesting.symbolProcessorProviders
import java.io.File
import java.io.OutputStream
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import zsu.ksp.ex.impl.ExtResolverImpl

/**
 * Lists the qualified names of the declarations under [rootPackage], with those of every
 * dependency, whose names pass [nameFilter].
 */
class ListDeclarations(
    private val rootPackage: String,
    private val nameFilter: (String) -> Boolean,
) : SymbolProcessor, SymbolProcessorProvider {
    val names = mutableListOf<String>()

    override fun create(environment: SymbolProcessorEnvironment) = this

    override fun process(resolver: Resolver): List<KSAnnotated> {
        ExtResolverImpl(resolver).allDeclarationsWithDependencies(rootPackage, nameFilter)
            .mapTo(names) { it.qualifiedName!!.asString() }
        return emptyList()
    }
}

/**
 * Compiles [files] with KSP1 running [processor], on the classpath of this program.
 */
@OptIn(ExperimentalCompilerApi::class)
fun runKsp(files: List<SourceFile>, processor: SymbolProcessorProvider) {
    val result = KotlinCompilation().apply {
        sources = files
        symbolProcessorProviders = listOf(processor)
        inheritClassPath = true
        messageOutputStream = OutputStream.nullOutputStream()
    }.compile()
    check(result.exitCode == KotlinCompilation.ExitCode.OK) { result.messages }
}

/**
 * Usage: <root package> <text> <Kotlin files...>; prints the names under the root that hold the text.
 */
fun main(args: Array<String>) {
    val lister = ListDeclarations(args[0]) { args[1] in it }
    runKsp(args.drop(2).map { SourceFile.fromPath(File(it)) }, lister)
    lister.names.forEach(::println)
}
