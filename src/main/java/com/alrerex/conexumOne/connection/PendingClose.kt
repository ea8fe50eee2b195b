/*
 * Pairs a posted close runnable with the connection it closes.
 */
package com.alrerex.conexumOne.connection

class PendingClose(
    val runnable: Runnable,
    val deviceConnection: DeviceConnection,
)
