package ixlavik.optimizer

import ixlavik.fitting.Fit

/**
 * What the optimizer maximizes.
 */
interface ScoreFunction {
    /**
     * Higher is better, since the optimizer maximizes this value.
     */
    fun eval(fit: Fit): Double
}
