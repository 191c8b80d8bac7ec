/*
 * Sample package a.b, with a class, function, property and type alias.
 */
package a.b

class Foo

fun bar() = 1

val baz = 2

typealias Qux = Foo
