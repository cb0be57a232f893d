/*
 * Holds a value together with a set of observers and a changed flag. setValue stores the value,
 * raises the flag and notifies. notifyObservers calls each observer only while the flag is set,
 * then clears it.
 */
package com.cyvavia.media.util.observable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class Observable<T>
{
    /**
     * A copy-on-write set lets observers be added or removed during a notification without
     * disturbing the iteration in progress; adding an equal observer twice has no effect.
     */
    protected Set<Observer<T>> observers = new CopyOnWriteArraySet<Observer<T>>();
    
    protected AtomicBoolean changed = new AtomicBoolean(false);
    
    protected T value;
    
    public Observable(T initialValue)
    {
        value = initialValue;
    }

    public boolean addObserver(Observer<T> o)
    {
        return observers.add(o);
    }
    public void clearChanged()
    {
        changed.set(false);
    }
    public int countObservers()
    {
        return observers.size();
    }
    public T getValue()
    {
        return value;
    }
    public boolean hasChanged()
    {
        return changed.get();
    }
    public void notifyObservers()
    {
        // Observers receive null as the argument here, not the current value.
        notifyObservers(null);
    }
    public void notifyObservers(T arg)
    {
        if (!hasChanged())
        {
            return;
        }
        for (Observer<T> observer : observers)
        {
            observer.update(this,arg);
        }
        clearChanged();
    }
    public boolean removeObserver(Observer<T> o)
    {
        return observers.remove(o);
    }
    public void removeObservers()
    {
        observers.clear();
    }
    public void setChanged()
    {
        changed.set(true);
    }
    public void setValue(T newValue)
    {
    	value = newValue;
        setChanged();
        notifyObservers(value);
    }
}
