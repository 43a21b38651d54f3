/*
 * Status messages the daemon can show, each tied to a DaemonState and user text. Declaration order
 * is the ranking: NotificationCenter keeps them in a TreeSet, whose natural enum order follows
 * ordinals, and reports the last one present, so entries declared later win. For example, with
 * UPLOADING_PREVIEWS and OFFLINE both set, OFFLINE's state and text are shown.
 */
package com.velvifen.daemon;

public enum Notification {
    // Normal notifications. Just communicating what's going on
    UPLOADING_CATALOG_METADATA(DaemonState.WORKING, "Uploading catalog metadata"),
    UPLOADING_COLLECTIONSET_METADATA(DaemonState.WORKING, "Uploading collection set metadata"),
    UPLOADING_COLLECTION_METADATA(DaemonState.WORKING, "Uploading collection metadata"),
    UPLOADING_VOLUME_METADATA(DaemonState.WORKING, "Uploading volume metadata"),
    UPLOADING_FOLDER_METADATA(DaemonState.WORKING, "Uploading folder metadata"),
    UPLOADING_PHOTO_METADATA(DaemonState.WORKING, "Uploading photo metadata"),
    UPLOADING_PREVIEWS(DaemonState.WORKING, "Uploading previews"),
    UPLOADING_MASTERS(DaemonState.WORKING, "Uploading originals"),
    
    // Warnings
    ORIGINALS_OFFLINE(DaemonState.WARNING, "! Masters Offline - Some of your masters are offline. Please connect the external drives where they are stored so we can back them up. You can see which files are missing by choosing Library->Find Missing Photos in Lightroom."),
    /**
     * Warnings rank above every working notice and below OFFLINE and the DOA entries; moving a
     * constant changes which one is shown.
     */
    PREVIEWS_MISSING(DaemonState.WARNING, "! Previews Missing - Some of your previews are missing. Please re-create them by choosing Library->Previews->Render Standard Sized Previews from menu in Lightroom."),

    // Non critical problems. Still applications should work
    OFFLINE(DaemonState.OFFLINE, "! Internet Unavailable - Mosaic could not access the Internet. Please check your connection."), 

    // Problems: user needs to intervene
    ORIGINALS_MISSING(DaemonState.DOA, "! Masters Missing - Some of your masters are missing. Please correct this issue in Lightroom either by pointing Lightroom to the correct locations or by removing them from your catalog."),

    // Critical errors
    PROCESS_LRCAT_FAILED(DaemonState.DOA, "! Processing Lightroom Catalog Failed - Please contact Mosaic support.");



    /**
     * Several entries share a state, for example both DOA entries, so the state alone doesn't tell
     * which issue is on top.
     */
    private DaemonState state;
    private String explanation;

    private Notification(DaemonState state, String explanation) {
        this.state = state;
        this.explanation = explanation;
    }

    public DaemonState getState() {
        return state;
    }

    public String getExplanation() {
        return explanation;
    }
}
