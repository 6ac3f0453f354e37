/*
 * Blends a and b: weightOfA 0.25 with a = 4 and b = 8 gives 1 + 6 = 7.
 */
package ixlavik.utils

fun weightedAverage(a: Double, b: Double, weightOfA: Double): Double = weightOfA * a + (1 - weightOfA) * b
