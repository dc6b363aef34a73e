/*
 * Runs the poker ICM calculator screen: a table whose rows each hold a place number, a payout
 * field, a stack field and an equity cell, sized by tableSize. rebuildTable adds or removes rows
 * at the end of the table, and each payout field validates itself as text changes by comparing
 * against its neighbouring rows. When Calculate is pressed, the filled cells are read,
 * finish-place probabilities are built subset by subset on a background coroutine, and the
 * resulting equities are written back into column 3 on the UI thread. All code depends on child 0
 * of the table being a non-player row and on each player row keeping its four views in that order.
 */
package com.quararix.icm_calculator_kotlin

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.evenbetgaming.icm_calculator.R
import icm.calculator.core.IcmCalculator
import icm.calculator.core.RowRefresher
import icm.calculator.core.SubsetOrder
import icm.calculator.core.ViewIds
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CalculatorActivity : AppCompatActivity() {

    private val icmCalculator = IcmCalculator()

    /**
     * Defaults for a new row: row n gets payouts[n - 1] and stackSizes[n - 1]; both arrays hold
     * ten entries, so defaults exist only for rows 1 to 10.
     */
    private val payouts = doubleArrayOf(50.0, 30.0, 20.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    private val stackSizes = intArrayOf(10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000)
    private var defaultStartStack: Int = 40
    private var defaultBlindLevel: Int = 30

    /**
     * Number of player rows that rebuildTable aims for; the row at child 0 is not counted, and the
     * size buttons overwrite this value.
     */
    private var tableSize = 6

    /**
     * Returns true only if no payout or stack field in rows 1 onward carries an error after being
     * re-validated.
     */
    private fun validateInputs(activity: CalculatorActivity): Boolean
    {
        val tableLayout = activity.findViewById<TableLayout>(ViewIds.tableLayot)
        for (j in 1..(tableLayout.childCount - 1)) {
            val tableRow = tableLayout.getChildAt(j) as TableRow
            val editTextPayout = tableRow.getChildAt(1) as EditText
            // Setting a field's own text fires its TextWatcher, so the error is recomputed against
            // the current neighbours; rows go top-down, so the row above is already refreshed when
            // a payout is compared to it.
            editTextPayout.setText(editTextPayout.text)
            val editTextStack = tableRow.getChildAt(2) as EditText
            editTextStack.setText(editTextStack.text)
            // Stops at the first bad row, so fields in later rows are not re-validated.
            if (editTextPayout.error != null || editTextStack.error != null) {
                return false
            }
        }
        return true
    }

    /**
     * Brings the number of player rows to tableSize by appending or removing rows at the end,
     * leaving existing rows and their text untouched.
     */
    @SuppressLint("RestrictedApi")
    fun rebuildTable() {
        if (findViewById<TableLayout>(ViewIds.tableLayot).childCount - 1 < tableSize) {
            val rowCountCorrection = findViewById<TableLayout>(ViewIds.tableLayot).childCount
            // The range is evaluated once and covers exactly the missing rows: with only child 0
            // present and tableSize 6, j runs 0..5 and creates rows 1 to 6.
            for (j in 0..(tableSize - findViewById<TableLayout>(ViewIds.tableLayot).childCount)) {
                val tableRow = TableRow(this)
                tableRow.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT
                )
                // One LayoutParams object is shared by all four views of the row; weight 1 gives
                // each an equal share of the row width.
                val layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT,
                    1f
                )

                val textViewIndex = TextView(this)
                textViewIndex.layoutParams = layoutParams
                textViewIndex.gravity = Gravity.CENTER
                textViewIndex.setTextColor(
                    ContextCompat.getColor(
                        this,
                        android.R.color.background_light
                    )
                )

                val editTextPayouts = AppCompatEditText(this, null)
                editTextPayouts.layoutParams = layoutParams
                editTextPayouts.gravity = Gravity.CENTER
                editTextPayouts.setSupportBackgroundTintList(
                    resources.getColorStateList(
                        android.R.color.background_light
                    )
                )
                // The default is set before the watcher is attached, so it is not validated until
                // the text changes or validateInputs runs.
                editTextPayouts.setText(payouts[rowCountCorrection + j - 1].toString())
                editTextPayouts.setTextColor(
                    ContextCompat.getColor(
                        this,
                        android.R.color.background_light
                    )
                )
                editTextPayouts.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                    // The row number n = j + rowCountCorrection is captured when the row is
                    // created; it stays correct because rows are only ever added or removed at the
                    // end.
                    override fun afterTextChanged(payoutText: Editable?) {
                        // A blank payout is allowed when it is the last row or when the next row's
                        // payout is blank too; only the next row is checked, not all rows below.
                        if (payoutText == null || payoutText.isEmpty()) {
                            val nextRow = j + rowCountCorrection + 1
                            if (nextRow <= 0) {
                                editTextPayouts.error = null
                                return
                            }
                            if (nextRow > findViewById<TableLayout>(ViewIds.tableLayot).childCount - 1) {
                                editTextPayouts.error = null
                                return
                            }

                            val tableRowNext =
                                findViewById<TableLayout>(ViewIds.tableLayot)
                                    .getChildAt(nextRow) as TableRow

                            val editTextPayoutNext = tableRowNext.getChildAt(1) as EditText

                            if (editTextPayoutNext.text == null || editTextPayoutNext.text.isEmpty()) {
                                editTextPayouts.error = null
                                return
                            }
                            editTextPayouts.error = "Empty"
                            return
                        }
                        val value = payoutText.toString().toDoubleOrNull()
                        if (value == null) {
                            editTextPayouts.error = "Incorrect value"
                            return
                        }
                        // Row 1 has no row above, so its payout only needs to lie strictly between
                        // 0 and 100000000.
                        if (j + rowCountCorrection == 1)
                        {
                            if (value > 0 && value < 100000000) {
                                editTextPayouts.error = null
                                return
                            }
                            editTextPayouts.error = "Incorrect value"
                            return
                        }

                        // Only the row above is compared; editing that row does not recheck this
                        // one until this field changes again or validateInputs re-sets it.
                        val tableRowAbove =
                            findViewById<TableLayout>(ViewIds.tableLayot)
                                .getChildAt(j + rowCountCorrection - 1) as TableRow

                        val editTextPayoutAbove = tableRowAbove.getChildAt(1) as EditText

                        if (editTextPayoutAbove.text == null || editTextPayoutAbove.text.isEmpty()) {
                            editTextPayouts.error = null
                            return
                        }
                        val valueAbove = editTextPayoutAbove.text.toString().toDoubleOrNull()

                        // Payouts must not increase down the table. An empty or unreadable payout
                        // in the row above disables this check.
                        if (valueAbove != null && valueAbove < value) {
                            editTextPayouts.error =
                                (j + rowCountCorrection).toString() + " payout can't be larger than " + (j + rowCountCorrection - 1).toString()
                            return
                        }
                        editTextPayouts.error = null
                        return
                    }
                })
                editTextPayouts.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

                val editTextStackSizes = AppCompatEditText(this, null)
                editTextStackSizes.layoutParams = layoutParams
                editTextStackSizes.gravity = Gravity.CENTER
                editTextStackSizes.setSupportBackgroundTintList(
                    resources.getColorStateList(
                        android.R.color.background_light
                    )
                )
                editTextStackSizes.setTextColor(
                    ContextCompat.getColor(this, android.R.color.background_light)
                )
                editTextStackSizes.setText(stackSizes[rowCountCorrection + j - 1].toString())
                // validateInputs checks this stack field's error in the same way as the payout's.
                editTextStackSizes.addTextChangedListener(StackWatcher(editTextStackSizes))
                editTextStackSizes.inputType = InputType.TYPE_CLASS_NUMBER

                val textViewEquity = TextView(this)
                textViewEquity.layoutParams = layoutParams
                textViewEquity.gravity = Gravity.CENTER
                textViewEquity.text = "-"
                textViewEquity.setTextColor(ContextCompat.getColor(this, android.R.color.background_light))
                textViewEquity.setTypeface(textViewEquity.typeface, Typeface.BOLD)

                textViewIndex.text = (rowCountCorrection + j).toString()
                tableRow.addView(textViewIndex)
                tableRow.addView(editTextPayouts)
                tableRow.addView(editTextStackSizes)
                tableRow.addView(textViewEquity)

                findViewById<TableLayout>(ViewIds.tableLayot).addView(tableRow)
            }
        } else if (findViewById<TableLayout>(ViewIds.tableLayot).childCount - 1 > tableSize) {
            // Removes exactly the excess rows, one from the end each pass: with childCount 10
            // (nine player rows) and tableSize 6, j runs 0..2 and removes rows 9, 8 and 7.
            for (j in 0..(findViewById<TableLayout>(ViewIds.tableLayot).childCount - tableSize - 1 - 1)) {
                findViewById<TableLayout>(ViewIds.tableLayot).removeView(
                    findViewById<TableLayout>(ViewIds.tableLayot).getChildAt(
                        findViewById<TableLayout>(ViewIds.tableLayot).childCount - 1)
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calculator)

        // Called on the main thread, runOnUiThread runs the RowRefresher at once, before
        // rebuildTable.
        runOnUiThread(RowRefresher(this))

        rebuildTable()
        findViewById<TableLayout>(ViewIds.tableLayot).setColumnShrinkable(0, true)
        if (supportActionBar != null) {
            supportActionBar?.title = "Poker ICM Calculator"
        }
        findViewById<Button>(ViewIds.button2).requestFocus()
        // Each Button in this layout must be labelled with a whole number, which becomes
        // tableSize; any other label throws NumberFormatException, and clicks on children that are
        // not Buttons do nothing.
        for (j in 0..findViewById<LinearLayout>(ViewIds.linearLayoutButton).childCount - 1) {
            findViewById<LinearLayout>(ViewIds.linearLayoutButton).getChildAt(j).setOnClickListener { v ->
                if (v is Button) {
                    runOnUiThread {
                        tableSize = Integer.parseInt(v.text.toString())
                        runOnUiThread(RowRefresher(this))
                    }
                }
            }
        }

        findViewById<Button>(ViewIds.buttonCalculate).setOnClickListener {

            if (!validateInputs(this)) {
                Toast.makeText(this, "Error in entered values", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val payoutValues = ArrayList<Double>()
            val stackValues = ArrayList<Double>()

            for (j in 1..findViewById<TableLayout>(ViewIds.tableLayot).childCount - 1) {
                val row = findViewById<TableLayout>(ViewIds.tableLayot).getChildAt(j)
                if (row is TableRow) {
                    val payout = (row.getChildAt(1) as EditText).text.toString()
                    val stack = (row.getChildAt(2) as EditText).text.toString()
                    // Empty cells are skipped, so blank trailing payouts make prizes shorter than
                    // stacks.
                    if (payout.isNotEmpty()) payoutValues.add(payout.toDouble())
                    if (stack.isNotEmpty()) stackValues.add(stack.toDouble())
                }
            }

            // GlobalScope.launch without a dispatcher runs the calculation on Dispatchers.Default,
            // off the main thread; the views are only touched again inside runOnUiThread.
            GlobalScope.launch {
                val calculator = IcmCalculator()
                val stacks = stackValues.toDoubleArray()
                val prizes = payoutValues.toDoubleArray()

                // placeProbabilities is accumulated with +=, so both tables are zeroed before the
                // run. Each run has its own calculator, so overlapping runs don't share them.
                for (row in calculator.placeProbabilities) {
                    for (k in row.indices) {
                        row[k] = 0.0
                    }
                }
                for (row in calculator.subsetProbabilities) {
                    for (k in row.indices) {
                        row[k] = 0.0
                    }
                }

                // If every stack is zero, total is zero and the first-place probabilities become
                // NaN.
                var total = 0.0
                for (stack in stacks) {
                    total += stack
                }
                // Chance to finish first is proportional to the stack
                for (player in stacks.indices) {
                    calculator.placeProbabilities[player][0] = stacks[player] / total
                    calculator.subsetProbabilities[1 shl player][player] = stacks[player] / total
                }

                // Bit masks of all non-empty player subsets
                val subsetCount = (1 shl stacks.size) - 1
                // Each player is one bit of a mask; with three players this gives masks 1 to 7.
                calculator.subsets = IntArray(subsetCount) { it + 1 }
                // The loop below needs SubsetOrder to place the single-player masks first and
                // every subset after all of its smaller subsets, so each lookup of a smaller
                // subset reads an already filled entry.
                calculator.subsets = calculator.subsets.sortedWith(SubsetOrder(calculator)).toIntArray()
                val size = calculator.subsets.size

                // Starts after the first stacks.size entries, the single-player masks whose
                // probabilities were set above.
                for (subsetIndex in stacks.size until size) {
                    for (player in stacks.indices) {
                        val mask = calculator.subsets[subsetIndex]
                        val bits = calculator.toBits(mask, stacks.size)
                        var bitCount = 0
                        var rest = mask
                        while (rest != 0) {
                            if ((rest and 1) > 0) {
                                bitCount++
                            }
                            rest = rest shr 1
                        }
                        // Subsets larger than the number of paid places are skipped, since places
                        // beyond the prizes are never used in the equity sum.
                        if (bitCount <= prizes.size && bits[player] == 1) {
                            // Mask of the same subset without this player
                            val bitList = calculator.toBits(mask, stacks.size)
                            // Treats bitList[k] as bit k and writes the bits most significant
                            // first with the player's bit cleared: for three players, mask 101 and
                            // player 0 give the key "100", so keyMask is 4.
                            var key = ""
                            bitList.reversed().forEachIndexed { index, bit ->
                                key += if (bitList.size - 1 - index == player) "0" else bit.toString()
                            }
                            val keyMask = key.toUInt(2).toInt()

                            // Sum over the other members k of the chance that the subset without
                            // the player fills the top places with k last, which is the chance
                            // that those players take the top places in any order.
                            var othersProbability = 0.0
                            for (k in bitList.indices) {
                                if (bitList[k] == 1 && k != player) {
                                    othersProbability += calculator.subsetProbabilities[keyMask][k]
                                }
                            }

                            val digits = calculator.toBinaryDigits(mask).reversed()
                            var othersStacks = 0.0
                            for (k in digits.indices) {
                                if (digits[k] == 1 && k != player) {
                                    othersStacks += stacks[k]
                                }
                            }

                            // Chance that the player finishes right after the other players of the subset
                            val probability = stacks[player] / (total - othersStacks) * othersProbability
                            // Places add up over all subsets of one size: with stacks 5000, 3000
                            // and 2000, player 1 is second after player 0 with 3000 / 5000 * 0.5 =
                            // 0.3 and after player 2 with 3000 / 8000 * 0.2 = 0.075, giving 0.375
                            // for second place.
                            calculator.placeProbabilities[player][bitCount - 1] += probability
                            calculator.subsetProbabilities[mask][player] = probability
                        }
                    }
                }

                calculator.equities.clear()
                // Equity is the sum of place probability times prize over the paid places, so it
                // is in the same units as the payouts.
                for (player in stacks.indices) {
                    var equity = 0.0
                    for (place in prizes.indices) {
                        equity += calculator.placeProbabilities[player][place] * prizes[place]
                    }
                    calculator.equities.add(equity)
                }

                val placeTotals = ArrayList<Double>()
                for (place in prizes.indices) {
                    var placeTotal = 0.0
                    for (player in stacks.indices) {
                        placeTotal += calculator.placeProbabilities[player][place]
                    }
                    placeTotals.add(placeTotal)
                }

                val results = calculator.equities

                // results[j] goes into column 3 of row j + 1, formatted with two decimals in the
                // default locale.
                runOnUiThread {
                    for (j in 0..(results.size - 1)) {
                        val row = findViewById<TableLayout>(ViewIds.tableLayot).getChildAt(j + 1)
                        if (row is TableRow) {
                            (row.getChildAt(3) as TextView).text = String.format("%.2f", results[j])
                        }
                    }
                }
            }
        }
    }

    /**
     * The about item opens AboutActivity and reports the event as handled; other items go to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returning true makes the inflated menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }
}
