/*
 * Stand-in for a carrier's phone API (served by no registry). It only lets the launcher compile;
 * the launcher calls it from private methods that nothing reaches.
 */
package com.sprintpcs.util;

public class System {

    public static void setExitURI(String uri) {
    }
}
