/*
 * Declares an interface with no members, so implementers take on no methods.
 */
package com.weltavia.data;

public interface DataInterface {
}
