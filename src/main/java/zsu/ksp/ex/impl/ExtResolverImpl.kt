/*
 * Lists class-level declarations under a root package by walking package scopes of the compiler
 * module behind a KSP resolver. The public query turns the string filter into an FqName filter, or
 * null for the shared always-true value. It then visits the module once, expands the root into
 * package names, and converts each member descriptor to a KSDeclaration.
 */
package zsu.ksp.ex.impl

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.impl.ResolverImpl
import com.google.devtools.ksp.processing.impl.toKSDeclaration
import com.google.devtools.ksp.symbol.KSDeclaration

import org.jetbrains.kotlin.descriptors.MemberDescriptor
import org.jetbrains.kotlin.descriptors.ModuleDescriptor
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.resolve.descriptorUtil.fqNameSafe
import org.jetbrains.kotlin.resolve.scopes.DescriptorKindFilter

import zsu.ksp.ex.ExtResolver
import zsu.ksp.ex.nameFilterAlwaysTrue

class ExtResolverImpl(resolver: Resolver) : ExtResolver, Resolver by resolver {
    /**
     * The `as` cast throws ClassCastException unless the delegate is a ResolverImpl, so
     * construction fails early.
     */
    private val resolverImpl: ResolverImpl = resolver as ResolverImpl
    /**
     * Package entries are dropped from scopes because packages are reached through packageNames
     * instead.
     */
    private val noPackageFilter =
        DescriptorKindFilter.ALL.withoutKinds(DescriptorKindFilter.PACKAGES_MASK)

    override fun allDeclarationsWithDependencies(
        rootPackage: String,
        nameFilter: (String) -> Boolean,
    ): Sequence<KSDeclaration> {
        // A null filter skips name checks entirely when every name is accepted.
        val fqNameFilter: ((FqName) -> Boolean)? =
            if (nameFilter === nameFilterAlwaysTrue) null else { fqName: FqName -> nameFilter(fqName.asString()) }
        // An empty rootPackage names the root package.
        return getDeclarationsFromPackage(FqName(rootPackage), resolverImpl.module, HashSet(), fqNameFilter)
    }

    private fun getDeclarationsFromPackage(
        rootPackage: FqName,
        md: ModuleDescriptor,
        visitedModules: HashSet<ModuleDescriptor>,
        nameFilter: ((FqName) -> Boolean)?,
    ): Sequence<KSDeclaration> = sequence {
        // A module already in the set yields nothing, so none is walked twice.
        if (visitedModules.contains(md)) return@sequence
        visitedModules.add(md)

        val packages = md.packageNames(rootPackage)
        yieldAll(
            packages.flatMap {
                getDeclarationsFromPackage(md, it, nameFilter)
            }
        )
    }

    /**
     * Each package is read eagerly into a list, but the sequence's flatMap reaches each package
     * only when it is consumed.
     */
    private fun getDeclarationsFromPackage(
        md: ModuleDescriptor,
        packageName: FqName,
        nameFilter: ((FqName) -> Boolean)?,
    ): List<KSDeclaration> =
        md.getPackage(packageName)
            .memberScope
            .getContributedDescriptors(noPackageFilter)
            .filter { it is MemberDescriptor && (nameFilter == null || nameFilter(it.fqNameSafe)) }
            .map { (it as MemberDescriptor).toKSDeclaration() }
}
