package icm.calculator.core

import com.quararix.icm_calculator_kotlin.CalculatorActivity

// Makes the activity add or remove table rows until it has as many as its table size.
class RowRefresher(private val activity: CalculatorActivity) : Runnable {

    override fun run() {
        activity.rebuildTable()
    }
}
