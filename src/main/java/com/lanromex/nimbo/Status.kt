/*
 * Screen states that NimboViewModel moves between while loading forecasts.
 */
package com.lanromex.nimbo

enum class Status { Loading, NeedsPermission, Ready, Error }
