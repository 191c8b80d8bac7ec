/*
 * Walks a module's package tree depth-first and lazily, yielding each package before its
 * sub-packages; an accept-all name filter keeps every child.
 */
package zsu.ksp.ex.impl

import org.jetbrains.kotlin.descriptors.ModuleDescriptor
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

private val noNameFilter = { _: Name -> true }

/**
 * Yields [currentPackage] followed by all of its sub-packages, recursively.
 */
internal fun ModuleDescriptor.packageNames(currentPackage: FqName): Sequence<FqName> = sequence {
    yield(currentPackage)
    for (subPackage in getSubPackagesOf(currentPackage, noNameFilter)) {
        // Nested sequences evaluate recursively, so deeper packages are queried only when
        // iteration reaches them.
        yieldAll(packageNames(subPackage))
    }
}
