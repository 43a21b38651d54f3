package com.velvifen.daemon;

/**
 * Listener that gets notified when the CatalogMonitor has
 * new data to publish. This data can be the catalog itself (all
 * the info about photos, folders, collections, etc), or it can
 * be the actual original and preview photos.
 */
public interface CatalogMonitorListener {
	/**
	 * Called on the thread that fires the event; CatalogMonitor may fire several of these back to
	 * back.
	 */
	public void catalogsUpdated();

	public void collectionSetsUpdated();

	public void collectionsUpdated();

	public void volumesUpdated();

	public void foldersUpdated();

	public void photosUpdated();

	public void previewsUpdated();

	public void originalsUpdated();

	public void volumeWillBeUnmounted();

	public void volumeUnmounted();
}
