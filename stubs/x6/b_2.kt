// Stand-in for the ad and billing library's remote settings: plain, nothing is fetched; values
// asked to be set are only logged.
package x6

import kd.a_2 as StandInLog

class b_2 internal constructor() {

    /** Sets [param] to [value]; only logged. */
    fun <T> v(param: c_2<T>, value: T) {
        StandInLog.a("Settings: set %s = %s", param.name, value)
    }

    /** A named setting holding values of type [T]. */
    class c_2<T> internal constructor(internal val name: String) {
        override fun toString(): String = name
    }

    /** Kind of rate dialog. */
    enum class f_2 { STARS }

    companion object {
        val Q = c_2<Boolean>("Q")
        val H = c_2<Long>("H")
    }
}
