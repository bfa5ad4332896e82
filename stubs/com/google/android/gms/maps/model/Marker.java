/*
 * Stand-in for the Google Maps Marker: a marker that a map keeps.
 */
package com.google.android.gms.maps.model;

/**
 * Empty: unlike the real Marker, it has no position, title or remove.
 */
public final class Marker {
}
