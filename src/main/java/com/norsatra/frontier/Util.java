package com.norsatra.frontier;

/**
 * Static helpers shared by the activities and the program and geofence code.
 */
public class Util {

    // --- screen helpers ---

    // --- hex and binary helpers ---

}
