/*
 * Declares a class with no fields or methods, so instances carry no state or behavior.
 */
package com.weltavia.data;

public class DataManager {
}
