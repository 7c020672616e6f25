/*
 * Implements IObservable with a list of weak references guarded by the object's lock, ignoring
 * null and already-attached observers.
 */
package com.lanvino.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds observers weakly. Observers are collected under the lock and notified outside it, so an
 * observer may attach, detach or cause another notification from its callback.
 */
public class SyncObservableDelegate<T> implements IObservable<T> {
    private final List<WeakReference<T>> mObservers = new ArrayList<>();

    @Override
    public synchronized void attachWeakObserver(T observer) {
        // The check uses reference identity, so an observer that is equal but not the same object
        // is added separately.
        if (observer != null && indexOf(observer) < 0) {
            mObservers.add(new WeakReference<>(observer));
        }
    }

    @Override
    public synchronized void detachObserver(T observer) {
        // Detaching an observer that was never attached, or was already collected, does nothing.
        int index = indexOf(observer);
        if (index >= 0) {
            mObservers.remove(index);
        }
    }

    public void notifyObservers(INotificationAction<? super T> action) {
        List<T> live = new ArrayList<>();
        synchronized (this) {
            for (Iterator<WeakReference<T>> it = mObservers.iterator(); it.hasNext(); ) {
                T observer = it.next().get();
                if (observer == null) {
                    // Cleared references are pruned only here, during notification, not on attach
                    // or detach.
                    it.remove();
                } else {
                    live.add(observer);
                }
            }
        }
        for (T observer : live) {
            // An observer detached by an earlier callback in this pass is still notified, since
            // live was copied before any callback ran.
            action.makeNotification(observer);
        }
    }

    private int indexOf(T observer) {
        for (int i = 0; i < mObservers.size(); i++) {
            if (mObservers.get(i).get() == observer) {
                return i;
            }
        }
        return -1;
    }
}
