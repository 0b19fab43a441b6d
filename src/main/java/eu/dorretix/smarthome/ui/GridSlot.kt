/*
 * Holds a grid cell position, with column and row spans that default to one.
 */
package eu.dorretix.smarthome.ui

data class GridSlot(val col: Int, val row: Int, val colSpan: Int = 1, val rowSpan: Int = 1)
