/*
 * Sample class found only by recursing into sub-package a.b.c.
 */
package a.b.c

class Deep
