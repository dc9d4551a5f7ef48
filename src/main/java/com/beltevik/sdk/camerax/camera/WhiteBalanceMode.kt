/*
 * Declares two internal modes, INHERIT_WB and REBALANCE, with no attached data.
 */
package com.beltevik.sdk.camerax.camera

internal enum class WhiteBalanceMode {
    INHERIT_WB,
    REBALANCE,
}
