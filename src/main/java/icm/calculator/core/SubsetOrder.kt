package icm.calculator.core

// Orders player masks by their number of players, then by value, so that the single-player
// masks come first and a mask with one player removed sorts before the mask.
class SubsetOrder(private val calculator: IcmCalculator) : Comparator<Int> {

    override fun compare(first: Int, second: Int): Int {
        val firstPlayers = calculator.toBinaryDigits(first).count { it == 1 }
        val secondPlayers = calculator.toBinaryDigits(second).count { it == 1 }
        if (firstPlayers != secondPlayers) {
            return firstPlayers.compareTo(secondPlayers)
        }
        return first.compareTo(second)
    }
}
