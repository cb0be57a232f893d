/*
 * Declares a marker interface with no methods.
 */
package app.transfer;

public abstract interface Sendable {
    
}
