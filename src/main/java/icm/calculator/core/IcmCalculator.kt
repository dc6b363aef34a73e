package icm.calculator.core

// The tables that CalculatorActivity fills while it computes the equities, and the bit
// conversions that it reads masks with. The table has 10 rows at most.
class IcmCalculator {

    // Indexed [player][place]
    val placeProbabilities = Array(10) { DoubleArray(10) }

    // Indexed [mask][player], one row for each bit mask of up to 10 players
    val subsetProbabilities = Array(1 shl 10) { DoubleArray(10) }

    var subsets = IntArray(0)

    val equities = mutableListOf<Double>()

    // The size lowest bits of mask, bit k at index k
    fun toBits(mask: Int, size: Int): List<Int> {
        return List(size) { k -> (mask shr k) and 1 }
    }

    // The binary digits of mask as written, most significant first: 5 gives 1, 0, 1
    fun toBinaryDigits(mask: Int): List<Int> {
        return Integer.toBinaryString(mask).map { it - '0' }
    }
}
