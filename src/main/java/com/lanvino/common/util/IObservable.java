/*
 * Attaches and detaches observers; an implementation may hold them only weakly.
 */
package com.lanvino.common.util;

public interface IObservable<T> {
    void attachWeakObserver(T observer);

    void detachObserver(T observer);
}
