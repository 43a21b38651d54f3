/*
 * No-op base for catalog monitor listeners: every callback is empty, so a subclass overrides only
 * the events it needs, as CatalogMonitor's folder watcher does for volume and folder updates.
 */
package com.velvifen.daemon;

public abstract class AbstractCatalogMonitorListener implements CatalogMonitorListener {

	@Override
	public void catalogsUpdated() {
	}

	@Override
	public void collectionSetsUpdated() {
	}

	@Override
	public void collectionsUpdated() {
	}

	@Override
	public void volumesUpdated() {
	}

	@Override
	public void foldersUpdated() {
	}

	@Override
	public void photosUpdated() {
	}

	@Override
	public void previewsUpdated() {
	}

	@Override
	public void originalsUpdated() {
	}

	@Override
	public void volumeWillBeUnmounted() {
	}

	@Override
	public void volumeUnmounted() {
	}
}
