package com.velvifen.daemon;

import com.velvifen.common.Log;
import com.sun.jersey.api.client.ClientResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Listens to catalog monitor to detect new metadata and uploads new metadata stuff
 */
public class MetadataUploader extends AbstractCatalogMonitorListener {

    private static final Log log = new Log(MetadataUploader.class);

    /**
     * A single worker thread, so upload jobs run one at a time in submission order.
     */
    ExecutorService threadPool = Executors.newFixedThreadPool(1, new DaemonThreadFactory("metadata-uploader"));
    /**
     * Each future tracks the latest job of its kind. A new job is queued only when that one is
     * no longer waiting in the pool, so a burst of updates collapses into at most one queued job
     * per kind, and an update that comes while a job runs is still picked up after it.
     */
    Future<ClientResponse> catalogMetadataFuture;
    Future<ClientResponse> collectionSetMetadataFuture;
    Future<ClientResponse> collectionMetadataFuture;
    Future<ClientResponse> volumeMetadataFuture;
    Future<ClientResponse> folderMetadataFuture;
    Future<ClientResponse> photoMetadataFuture;
    
    @Override
    public void catalogsUpdated() {
        if (!DaemonUtils.isQueued(threadPool, catalogMetadataFuture)) {
            catalogMetadataFuture = threadPool.submit(new UploadCatalogMetadataJob(this));
        } else {
            log.info("Not scheduling new UploadCatalogMetadataJob because there is already one pending in the pool");
        }
    }
    
    @Override
    public void collectionSetsUpdated() {
        if (!DaemonUtils.isQueued(threadPool, collectionSetMetadataFuture)) {
            collectionSetMetadataFuture = threadPool.submit(new UploadCollectionSetMetadataJob(this));
        } else {
            log.info("Not scheduling new UploadCollectionSetMetadataJob because there is already one pending in the pool");
        }
    }

    @Override
    public void collectionsUpdated() {
        if (!DaemonUtils.isQueued(threadPool, collectionMetadataFuture)) {
            collectionMetadataFuture = threadPool.submit(new UploadCollectionMetadataJob(this));
        } else {
            log.info("Not scheduling new UploadCollectionMetadataJob because there is already one pending in the pool");
        }
    }

    @Override
    public void volumesUpdated() {
        if (!DaemonUtils.isQueued(threadPool, volumeMetadataFuture)) {
            volumeMetadataFuture = threadPool.submit(new UploadVolumeMetadataJob(this));
        } else {
            log.info("Not scheduling new UploadVolumeMetadataJob because there is already one pending in the pool");
        } 
    }
    
    @Override
    public void foldersUpdated() {
        if (!DaemonUtils.isQueued(threadPool, folderMetadataFuture)) {
            folderMetadataFuture = threadPool.submit(new UploadFolderMetadataJob(this));
        } else {
            log.info("Not scheduling new UploadFolderMetadataJob because there is already one pending in the pool");
        } 
    }
    
    @Override
    public void photosUpdated() {
        if (!DaemonUtils.isQueued(threadPool, photoMetadataFuture)) {
            photoMetadataFuture = threadPool.submit(new UploadPhotoMetadataJob(this));
        } else {
            log.info("Not scheduling new UploadPhotoMetadataJob because there is already one pending in the pool");
        }      
    }

}
