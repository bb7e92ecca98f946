/*
 * Sets the content view from the subclass's layout id, starts other screens with either a
 * shared-element transition or a pair of slide animations, and shows one toast at a time. The
 * toast field lets each showToast cancel the previous toast before showing a new one. The
 * companion flag isHomeClick is shared by every subclass and cleared in onResume.
 */
package com.lorronia.contactconverter.activities

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat

import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.interfaces.Complete

/**
 * Subclasses supply getLayoutId and getCallBack. A null layout id makes onCreate skip
 * setContentView.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Keeps the last toast so the next showToast or cancelToast can cancel it; the reference stays
     * set after cancelling.
     */
    var toast: Toast? = null

    @LayoutRes
    protected abstract fun getLayoutId(): Int?

    protected abstract fun getCallBack(): Complete?

    fun cancelToast() {
        toast?.cancel()
    }

    /**
     * With a view, starts the intent with a scene transition tied to sharedElementName and ignores
     * isAnimate, startAnim and exitAnim. Without a view, starts it plainly and applies startAnim
     * and exitAnim when isAnimate is true. finish runs only after startActivity returns, so when
     * startActivity throws, the exception is printed and the current screen stays open.
     */
    fun navigateToDifferentScreen(
        nextScreenIntent: Intent,
        view: View? = null,
        sharedElementName: String = "",
        isAnimate: Boolean = true,
        isFinish: Boolean = false,
        isRemoveTask: Boolean = false,
        startAnim: Int = R.anim.enter_from_right,
        exitAnim: Int = R.anim.exit_to_left
    ) {
        try {

            if (view != null) {
                val transactionBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this@BaseActivity,
                    view,
                    sharedElementName
                ).toBundle()
                startActivity(nextScreenIntent, transactionBundle)
                if (isFinish) finish()
            } else {
                startActivity(nextScreenIntent)
                if (isAnimate) overridePendingTransition(
                    startAnim,
                    exitAnim
                )
                if (isFinish) finish()
            }

        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getLayoutId() == null) return else {
            getLayoutId()?.let {
                setContentView(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (isHomeClick) isHomeClick = false
    }

    companion object {
        /**
         * It lives in the companion, so one value is shared by every BaseActivity instance, and
         * any resumed subclass resets it.
         */
        var isHomeClick = false

    }

    /**
     * isShowToast defaults to false, so showToast("x") only cancels the current toast and shows
     * nothing.
     */
    fun showToast(
        message: String,
        isShowToast: Boolean = false,
        duration: Int = Toast.LENGTH_LONG,
        gravity: Int = Gravity.CENTER,
    ) {
        cancelToast()
        if (isShowToast) {
            toast = Toast.makeText(this@BaseActivity, message, duration)
            toast?.setGravity(gravity, 0, 0)
            toast?.show()
        }
    }
}
