package com.quararix.icm_calculator_kotlin

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

// Checks a stack field as the payout watcher checks row 1: it must be strictly between 0 and
// 100000000.
class StackWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun afterTextChanged(stackText: Editable?) {
        if (stackText == null || stackText.isEmpty()) {
            editText.error = "Empty"
            return
        }
        val value = stackText.toString().toDouble()
        if (value > 0 && value < 100000000) {
            editText.error = null
            return
        }
        editText.error = "Incorrect value"
    }
}
