// Stand-in for the ad and billing library's rate dialog configuration: plain, only holds what it is
// given so it can be logged; no dialog is ever shown.
package i7

import androidx.annotation.ColorRes

class i_2 private constructor(private val values: Map<String, Any?>) {

    override fun toString(): String = "RateConfig$values"

    class a_2 {
        private val values = linkedMapOf<String, Any?>()

        fun d(dialogType: x6.b_2.f_2) = apply { values["dialogType"] = dialogType }
        fun b(mode: l_2.b_2) = apply { values["mode"] = mode }
        fun c(style: b_2) = apply { values["style"] = style }
        fun e(value: Int) = apply { values["e"] = value }
        fun f(supportEmail: String) = apply { values["supportEmail"] = supportEmail }
        fun g(supportEmailVip: String) = apply { values["supportEmailVip"] = supportEmailVip }
        fun a() = i_2(values.toMap())
    }

    /** Look of the rate dialog. */
    class b_2 private constructor(private val buttonColor: Int) {

        override fun toString(): String = "RateStyle(buttonColor=$buttonColor)"

        class a_2 {
            @ColorRes
            private var buttonColor = 0

            fun b(@ColorRes color: Int) = apply { buttonColor = color }
            fun a() = b_2(buttonColor)
        }
    }
}
