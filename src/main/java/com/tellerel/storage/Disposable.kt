/*
 * Declares one method, destroy, taking no arguments and returning nothing.
 */
package com.tellerel.storage

interface Disposable {
    fun destroy()
}
