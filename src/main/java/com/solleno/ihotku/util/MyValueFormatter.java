/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.solleno.ihotku.util;

public class MyValueFormatter {
}
