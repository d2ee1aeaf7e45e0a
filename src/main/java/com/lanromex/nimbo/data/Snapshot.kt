/*
 * Holds a raw forecast JSON string with its place name and update time in milliseconds.
 */
package com.lanromex.nimbo.data

data class Snapshot(val json: String, val place: String, val updatedMs: Long)
