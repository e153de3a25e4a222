/*
 * Declares an empty public singleton object with no members or state.
 */
package com.tellerel.storage

public object UniffiWithHandle
