/*
 * Drives the calculator screen under Robolectric and checks what a user would see: the default
 * table, the size buttons, equities after Calculate, field errors and the about menu. JUnit makes
 * a new instance for each test, so each test starts from a freshly set-up activity. The helpers
 * address cells by row number and column: 0 row number, 1 payout, 2 stack, 3 equity.
 */
package com.quararix.icm_calculator_kotlin

import android.widget.Button
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TextView
import com.evenbetgaming.icm_calculator.R
import icm.calculator.core.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {

    /**
     * setup() takes the activity through its start-up callbacks, so the table and watchers exist
     * before any test touches them.
     */
    private val activity = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()

    /**
     * Child 0 of the table is not a player row, so it is subtracted.
     */
    private fun rowCount() = activity.findViewById<TableLayout>(ViewIds.tableLayot).childCount - 1
    private fun cell(number: Int, column: Int) = row(activity, number).getChildAt(column) as TextView
    private fun payout(number: Int) = cell(number, 1) as EditText
    private fun stack(number: Int) = cell(number, 2) as EditText
    /**
     * Before any result, or after refused values, each equity reads "-".
     */
    private fun equities() = (1..rowCount()).map { cell(it, 3).text.toString() }

    private fun assertRow(number: Int, payout: String, stack: String) {
        assertEquals(number.toString(), cell(number, 0).text.toString())
        assertEquals(payout, payout(number).text.toString())
        assertEquals(stack, stack(number).text.toString())
    }

    @Test
    fun startShowsTitleAndSixDefaultRows() {
        assertEquals("Poker ICM Calculator", activity.supportActionBar!!.title)
        assertEquals(6, rowCount())
        assertRow(1, "50.0", "10000")
        assertRow(6, "0.0", "5000")
    }

    @Test
    fun sizeButtonsRemoveAndAddRows() {
        tap(activity, "3")
        assertEquals(3, rowCount())
        assertRow(3, "20.0", "8000")
        tap(activity, "10")
        assertEquals(10, rowCount())
        // Rows past the third pay 0.0, so by default only three places pay.
        assertRow(4, "0.0", "7000")
        // Default stacks follow 11000 - 1000 * n: row 1 10000, row 6 5000, row 10 1000.
        assertRow(10, "0.0", "1000")
    }

    @Test
    fun calculateShowsMalmuthHarvilleEquities() {
        tap(activity, "3")
        activity.findViewById<Button>(ViewIds.buttonCalculate).performClick()
        // Without this wait, the equities would still read "-".
        awaitCalculation(activity)
        // Stacks 10, 9 and 8 of 27 (thousands). Player 1 finishes first with 10/27, second with
        // 9/27 * 10/18 + 8/27 * 10/19 = 0.3411, third with the rest, 0.2885:
        // 50 * 0.3704 + 30 * 0.3411 + 20 * 0.2885 = 34.52. Player 2: 9/27, then
        // 10/27 * 9/17 + 8/27 * 9/19 = 0.3364, 0.3302: 33.36. Player 3: 8/27, then
        // 10/27 * 8/17 + 9/27 * 8/18 = 0.3224, 0.3813: 32.11. Unrounded they add up to 100.
        assertEquals(listOf("34.52", "33.36", "32.11"), equities())
    }

    @Test
    fun payoutRulesAndRefusedCalculate() {
        tap(activity, "3")
        payout(2).setText("")
        assertEquals("Empty", payout(2).error)
        payout(2).setText("30")
        // Blank row 3, the last of three, gets no error, while blank row 2 was flagged.
        payout(3).setText("")
        assertNull(payout(3).error)
        payout(1).setText("0")
        assertEquals("Incorrect value", payout(1).error)
        payout(1).setText("50")
        // A payout may not exceed the one above it: 60 under 50 is refused.
        payout(2).setText("60")
        assertEquals("2 payout can't be larger than 1", payout(2).error)
        payout(2).setText(".")
        assertEquals("Incorrect value", payout(2).error)
        // Row 3 at 10 passes although row 2 holds an unreadable ".".
        payout(3).setText("10")
        assertNull(payout(3).error)

        // Row 2 is checked again on Calculate although only row 1 changed since.
        payout(2).setText("40")
        // Row 2's 40 now exceeds row 1's 30, yet row 2 keeps no error because its own text did not
        // change.
        payout(1).setText("30")
        assertNull(payout(2).error)
        activity.findViewById<Button>(ViewIds.buttonCalculate).performClick()
        assertEquals("Error in entered values", ShadowToast.getTextOfLatestToast())
        assertEquals("2 payout can't be larger than 1", payout(2).error)
        assertEquals(listOf("-", "-", "-"), equities())
    }

    @Test
    fun stackWatcherChecksTheRange() {
        // The stack bounds are exclusive: 0 fails.
        stack(1).setText("0")
        assertEquals("Incorrect value", stack(1).error)
        stack(1).setText("")
        assertEquals("Empty", stack(1).error)
        stack(1).setText("7500")
        assertNull(stack(1).error)
    }

    @Test
    fun aboutMenuOpensAboutScreen() {
        // RoboMenu gives onCreateOptionsMenu a menu to inflate into, so the about item can be
        // found by id.
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onOptionsItemSelected(menu.findItem(R.id.action_about))
        // nextStartedActivity returns the intent passed to startActivity without launching it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)

        // Starting AboutActivity from that intent checks the screen the menu actually reaches.
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertEquals("Poker ICM Calculator 1.0", about.findViewById<TextView>(R.id.textVersion).text.toString())
    }
}
