/*
 * A single-method contract: destroy, with no arguments or result.
 */
package net.norvezo.salelicense

interface Disposable {
    fun destroy()
}
