/*
 * Declares an empty public class with no fields or methods.
 */
package com.weltavia.iqmobile;

public class drawerd {
}
