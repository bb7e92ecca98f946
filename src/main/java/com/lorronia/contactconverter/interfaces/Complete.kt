/*
 * Single-method callback that a caller invokes to signal that some work has finished.
 */
package com.lorronia.contactconverter.interfaces

interface Complete {
    fun onComplete()
}
