// Stand-in for the ad and billing library's rate helper: plain, only the rate mode named by the
// app.
package i7

object l_2 {

    /** How the rate dialog sends the user on. */
    enum class b_2 { VALIDATE_INTENT }
}
