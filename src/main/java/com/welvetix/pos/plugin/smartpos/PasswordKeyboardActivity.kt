/*
 * Shows a PIN keypad screen from a layout and exposes its thirteen buttons and its keyboard
 * container to other code. onCreate inflates the layout, binds every button, builds a listener
 * that shows or hides the keyboard container, and only then publishes itself through the
 * companion's current reference. The static setVisibility reaches the keyboard through that
 * reference, so it does nothing before creation or after destruction. onStart and onStop bracket
 * the active flag, and onDestroy clears current only if no newer instance has replaced it.
 */
package com.welvetix.pos.plugin.smartpos

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button

class PasswordKeyboardActivity : Activity() {

    companion object {
        /**
         * Holds the live instance: set at the end of onCreate and cleared in its onDestroy, so it
         * is null before creation and after destruction.
         */
        var current: PasswordKeyboardActivity? = null
            private set

        /**
         * Because current is published only after visibilityListener is assigned, the lateinit
         * listener is always initialized when reached here; with no live instance the call
         * silently does nothing.
         */
        fun setVisibility(isVisible: Boolean) {
            current?.visibilityListener?.onVisibilityChanged(
                isVisible
            )
        }

        private const val PIN_KEYBOARD_TAG = "PIN Keyboard"
    }

    /**
     * The view is looked up again on every access, and the !! throws a NullPointerException if the
     * layout has no view with this id.
     */
    private val keyboardView: View
        get() = window.decorView.rootView.findViewById<View>(R.id.custom_gertec_keyboard)!!

    /**
     * True between onStart and onStop, false before the first start and after each stop.
     */
    var active = false
        private set

    /**
     * True for both INVISIBLE and GONE, since anything other than VISIBLE counts as hidden.
     */
    val hidden get() = keyboardView.visibility.let { it != View.VISIBLE }

    /** PIN keypad buttons */
    lateinit var btn0: Button
        private set

    lateinit var btn1: Button
        private set

    lateinit var btn2: Button
        private set

    lateinit var btn3: Button
        private set

    lateinit var btn4: Button
        private set

    lateinit var btn5: Button
        private set

    lateinit var btn6: Button
        private set

    lateinit var btn7: Button
        private set

    lateinit var btn8: Button
        private set

    lateinit var btn9: Button
        private set

    lateinit var btnCancel: Button
        private set

    lateinit var btnClear: Button
        private set

    lateinit var btnConfirm: Button
        private set

    fun interface VisibilityListener {
        fun onVisibilityChanged(isVisible: Boolean)
    }

    private lateinit var visibilityListener: VisibilityListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.gertec_password_keyboard_layout)
        val rootView = window.decorView.rootView
        rootView.apply {

            btn0 = findViewById<Button>(R.id.gertec_password_keyboard_btn_0)!!
            btn1 = findViewById<Button>(R.id.gertec_password_keyboard_btn_1)!!
            btn2 = findViewById<Button>(R.id.gertec_password_keyboard_btn_2)!!
            btn3 = findViewById<Button>(R.id.gertec_password_keyboard_btn_3)!!
            btn4 = findViewById<Button>(R.id.gertec_password_keyboard_btn_4)!!
            btn5 = findViewById<Button>(R.id.gertec_password_keyboard_btn_5)!!
            btn6 = findViewById<Button>(R.id.gertec_password_keyboard_btn_6)!!
            btn7 = findViewById<Button>(R.id.gertec_password_keyboard_btn_7)!!
            btn8 = findViewById<Button>(R.id.gertec_password_keyboard_btn_8)!!
            btn9 = findViewById<Button>(R.id.gertec_password_keyboard_btn_9)!!
            btnCancel = findViewById<Button>(R.id.gertec_password_keyboard_btn_cancel)!!
            btnClear = findViewById<Button>(R.id.gertec_password_keyboard_btn_erase)!!
            btnConfirm = findViewById<Button>(R.id.gertec_password_keyboard_btn_confirm)!!
            // The change is posted with runOnUiThread, so setVisibility may be called from any
            // thread. The view is modified on the main thread only.
            visibilityListener = VisibilityListener { isVisible ->
                runOnUiThread {
                    keyboardView.visibility = if (isVisible) View.VISIBLE else View.GONE
                }
            }
        }

        // Assigned last, so other code never sees an instance whose buttons or listener are still
        // unset.
        current = this
    }

    override fun onStart() {
        super.onStart()
        active = true
    }

    override fun onPause() {
        super.onPause()
        // Passing zero for both animations turns off the transition animation when the screen is
        // left.
        overridePendingTransition(0, 0)
    }

    override fun onStop() {
        super.onStop()
        active = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // A newer instance may already have replaced this one.
        if (current === this) current = null
    }

}
