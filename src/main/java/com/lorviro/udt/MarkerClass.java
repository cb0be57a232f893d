package com.lorviro.udt;

/**
 * Adds no members of its own, and MarkerInterface declares none.
 */
public class MarkerClass<V> implements MarkerInterface {

}
