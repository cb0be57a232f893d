/*
 * Declares an empty generic class with type parameter V that implements d.
 */
package com.lorviro.udt;

public class e<V> implements d {

}
