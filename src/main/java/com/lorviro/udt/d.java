/*
 * Declares an empty interface with no methods for implementers to supply.
 */
package com.lorviro.udt;

public interface d {

}
