/*
 * The lifecycle every SDK module shares: the SDK configures it once set up and resets it on logout.
 */
package io.selrator.core

interface SelraTorModule {
    val name: String
    val version: String

    fun configure(config: SelraTorConfig)

    fun reset()
}
