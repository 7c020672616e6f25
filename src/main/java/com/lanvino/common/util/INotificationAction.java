/*
 * One notification, applied by SyncObservableDelegate to each live observer.
 */
package com.lanvino.common.util;

public interface INotificationAction<T> {
    void makeNotification(T observer);
}
