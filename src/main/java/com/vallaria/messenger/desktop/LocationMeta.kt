/*
 * Holds a latitude, a longitude and an optional label.
 */
package com.vallaria.messenger.desktop

data class LocationMeta(val lat: Double, val lng: Double, val label: String? = null)
