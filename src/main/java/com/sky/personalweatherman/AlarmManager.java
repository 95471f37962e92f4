/*
 * Declares an empty class with no fields or methods.
 */
package com.sky.personalweatherman;

public class AlarmManager {

}
