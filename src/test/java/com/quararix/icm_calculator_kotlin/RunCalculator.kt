package com.quararix.icm_calculator_kotlin

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import icm.calculator.core.ViewIds
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Starts the calculator screen under Robolectric, taps and types as a person would, and prints
// the screen as text:
// mvn -q test -Dtest=RunCalculator [-Dplayers=N] [-Dpayouts=50,30,20] [-Dstacks=10000,9000,8000]
@RunWith(RobolectricTestRunner::class)
class RunCalculator {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()
        System.getProperty("players")?.let { tap(activity, it) }
        type(activity, 1, System.getProperty("payouts"))
        type(activity, 2, System.getProperty("stacks"))
        activity.findViewById<Button>(ViewIds.buttonCalculate).performClick()
        awaitCalculation(activity)

        println(activity.supportActionBar?.title)
        val table = activity.findViewById<TableLayout>(ViewIds.tableLayot)
        for (j in 0 until table.childCount) {
            val tableRow = table.getChildAt(j) as TableRow
            println((0 until tableRow.childCount).joinToString("\t") { k ->
                val cell = tableRow.getChildAt(k) as TextView
                cell.text.toString() + (cell.error?.let { " ($it)" } ?: "")
            })
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }

    // Types the comma-separated entries into the given column of rows 1, 2, 3 …
    private fun type(activity: CalculatorActivity, column: Int, entries: String?) {
        val rows = activity.findViewById<TableLayout>(ViewIds.tableLayot).childCount - 1
        entries?.split(",")?.take(rows)?.forEachIndexed { index, text ->
            (row(activity, index + 1).getChildAt(column) as EditText).setText(text)
        }
    }
}

fun row(activity: CalculatorActivity, number: Int): TableRow {
    return activity.findViewById<TableLayout>(ViewIds.tableLayot).getChildAt(number) as TableRow
}

// Taps the size button with this label.
fun tap(activity: CalculatorActivity, label: String) {
    val buttons = activity.findViewById<LinearLayout>(ViewIds.linearLayoutButton)
    for (j in 0 until buttons.childCount) {
        val button = buttons.getChildAt(j) as Button
        if (button.text.toString() == label) {
            button.performClick()
        }
    }
}

// Calculate works in the background and shows the equities through the main looper: runs that
// looper until row 1's equity is shown or a toast refused the values, for 10 seconds at most.
fun awaitCalculation(activity: CalculatorActivity) {
    val deadline = System.currentTimeMillis() + 10000
    while (ShadowToast.getLatestToast() == null && (row(activity, 1).getChildAt(3) as TextView).text == "-"
        && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
