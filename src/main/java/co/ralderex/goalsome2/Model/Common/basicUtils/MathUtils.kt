/*
 * Subtracts two floats through BigDecimal copies of their decimal strings, then rounds the result
 * up to two decimals.
 */
package co.ralderex.goalsome2.Model.Common.basicUtils

import java.math.BigDecimal

object MathUtils {

    fun bcSub( first: Float , second: Float ): Float {
        // For example, 5.0 minus 1.234 gives 3.766, which becomes 376.6, then 377, then 3.77; a
        // negative result like -1.234 becomes -1.23.
        return (Math.ceil( (BigDecimal(first.toString()).subtract(BigDecimal(second.toString())).toFloat() * 100 ).toDouble()) / 100.0).toFloat()
    }


}
