/*
 * Callback receiving the notifying Observable and the value it passes.
 */
package com.cyvavia.media.util.observable;

public interface Observer<T>
{
     public void update(Observable<T> o, T e);
}
