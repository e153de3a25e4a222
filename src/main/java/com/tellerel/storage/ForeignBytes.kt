/*
 * Describes a native struct of an Int length followed by a data pointer; ByValue passes it by
 * value.
 */
package com.tellerel.storage

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
