/*
 * Holds the DataSource it reads from and carries no behaviour itself.
 */
package ru.rustore.sdk.imaging.internal

internal class Decoder(val dataSource: DataSource)
