/*
 * Process-wide set of active notifications that monitors add and remove and that status queries
 * read. Every method synchronizes on the single instance, so threads such as the network monitor's
 * scheduler can update it while others read. The highest-ranked entry, the last in enum order,
 * supplies the reported state and explanation; an empty set reads as NOTHING_TO_DO with "N/A".
 */
package com.velvifen.daemon;

import java.util.SortedSet;
import java.util.TreeSet;

public class NotificationCenter {
    private static final NotificationCenter singleton = new NotificationCenter();

    /**
     * A set, so adding a notification twice keeps one copy, and one remove clears it.
     */
    private SortedSet<Notification> notifications = new TreeSet<Notification>();

    private NotificationCenter() {
    }

    public static NotificationCenter getInstance() {
        return singleton;
    }

    public synchronized void addNotification(Notification notification) {
        notifications.add(notification);
    }

    public synchronized void removeNotification(Notification notification) {
        notifications.remove(notification);
    }
    
    public synchronized void clearNotifications() {
        notifications.clear();
    }
    
    public synchronized Notification topNotification() {
    	return notifications.isEmpty() ? null : notifications.last();
    }

    public synchronized DaemonState getState() {
        return notifications.isEmpty() ? DaemonState.NOTHING_TO_DO : notifications.last()
                .getState();
    }
    
    public synchronized String getExplanation() {
        return notifications.isEmpty() ? "N/A" : notifications.last().getExplanation();
    }
    
    /**
     * True when any metadata or preview upload notice is present; UPLOADING_MASTERS counts only
     * toward isArchiving.
     */
    public synchronized boolean isPublishing() {
        return notifications.contains(Notification.UPLOADING_PHOTO_METADATA)
                || notifications.contains(Notification.UPLOADING_PREVIEWS)
                || notifications.contains(Notification.UPLOADING_CATALOG_METADATA)
                || notifications.contains(Notification.UPLOADING_COLLECTION_METADATA)
                || notifications.contains(Notification.UPLOADING_COLLECTIONSET_METADATA)
                || notifications.contains(Notification.UPLOADING_FOLDER_METADATA)
                || notifications.contains(Notification.UPLOADING_VOLUME_METADATA);
    }
    
    public synchronized boolean isArchiving() {
        return notifications.contains(Notification.UPLOADING_MASTERS);
    }
}
