/*
 * Callback interface for code that reacts to a new speed value as a Float.
 */
package com.torvenex.driver.utils

interface SpeedChangeListener {

    fun onSpeedChanged(newSpeedValue:Float)
}
