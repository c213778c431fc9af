/*
 * Scores each Triple as age times size, where age is the construction-time now minus the
 * timestamp.
 */
package io.selrator.caching

import java.io.File

// Orders entries by age times size, largest score first.
internal class AgeSizeComparator(private val now: Long) : Comparator<Triple<File, Long, Long>> {
    override fun compare(a: Triple<File, Long, Long>, b: Triple<File, Long, Long>): Int {
        // A timestamp later than now gets age 0, so that entry scores 0 and sorts last.
        val ageAMs = (now - a.second).coerceAtLeast(0)
        val ageBMs = (now - b.second).coerceAtLeast(0)

        val scoreA = ageAMs.toDouble() * a.third.toDouble()
        val scoreB = ageBMs.toDouble() * b.third.toDouble()

        // The arguments are swapped to sort in descending order. For example, age 1000 ms with
        // size 10 scores 10000 and precedes age 10 ms with size 500, which scores 5000.
        return scoreB.compareTo(scoreA)
    }
}
