/*
 * Sends catalog, collection, folder, photo, volume, preview and original-file changes to a remote
 * catalog service over HTTP, one blocking call per operation. Each public method builds a path,
 * passes it to post or delete, and turns any status of 300 or more into an Exception carrying the
 * response body. Every request goes through sendRequest, which waits on the shared NetworkMonitor,
 * tries up to three times and records each pending future in a static queue. When the monitor
 * reports the network down, the static listener cancels those futures and replaces the shared HTTP
 * client, so the waiting calls retry on a fresh connection.
 */
package com.velvifen.daemon;

import com.amazonaws.services.glacier.TreeHashGenerator;
import com.velvifen.catalog.CatalogMetadata;
import com.velvifen.catalog.CollectionMetadata;
import com.velvifen.catalog.FolderMetadata;
import com.velvifen.catalog.PhotoMetadata;
import com.velvifen.catalog.VolumeMetadata;
import com.sun.jersey.api.client.AsyncWebResource;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class MasterCatalogClient {

	/**
	 * Originals are read and posted in parts of this many bytes, 4194304; the same value goes into
	 * the start-mp path.
	 */
	public static final int UPLOAD_CHUNK_SIZE = 4 * 1024 * 1024; //4MiB;
	
    private static final Logger log = Logger.getLogger(MasterCatalogClient.class);
    /**
     * Tries sendRequest makes per call; each cancelled or failed execution uses one.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Base URL for every request, read once from the mosaic.masterCatalogUrl system property with
     * a fixed fallback; setMasterCatalogUrl can replace it later.
     */
    protected static String masterCatalogUrl = System.getProperty("mosaic.masterCatalogUrl", "https://mc.catalog-host.example");
    
    /**
     * sendRequest waits on this monitor before each attempt, and its down reports run
     * cancellAllRequests through the listener below.
     */
    protected static NetworkMonitor networkMonitor = new NetworkMonitor(masterCatalogUrl);
    
    /**
     * Volatile so that a client swapped in by cancellAllRequests, on the thread reporting network
     * loss, is seen by request threads.
     */
    private static volatile Client client = new ApacheHttpClient();
    /**
     * Built lazily from client by getResource; set to null whenever the client or URL changes, so
     * the next request rebuilds it.
     */
    private static volatile AsyncWebResource masterCatalog;
    /**
     * Futures of requests still awaiting a response; a concurrent queue because request threads
     * add and remove while cancellAllRequests iterates from another thread.
     */
    private static Collection<Future<ClientResponse>> inprogressRequests =
            new ConcurrentLinkedQueue<Future<ClientResponse>>();
    
    /**
     * One shared listener, registered on every NetworkMonitor this class creates, so losing the
     * network cancels all in-flight requests.
     */
    private static NetworkMonitorListener networkMonitorListener = new NetworkMonitorListener() {
        
        @Override
        public void networkDown() {
            cancellAllRequests();
        }
    };

    static {
        // Request bodies go out with chunked transfer encoding in 4 KiB chunks; cancellAllRequests
        // applies the same setting to its replacement client.
        client.setChunkedEncodingSize(4 * 1024);
        networkMonitor.addNetworkMonitorListener(networkMonitorListener);
    }

    /**
     * Reading the error body here works because sendRequest has already buffered the entity.
     */
    public ClientResponse updateCatalogMetadata(CatalogMetadata catalogMeta) throws Exception {
        ClientResponse response = post("catalogs/" + catalogMeta.getUuid() + "/metadata",
                catalogMeta);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to update catalog metadata: "
                    + response.getEntity(String.class));
        }
        
        return response;
    }
    
    /**
     * The path is collections/catalogUuid/localId/metadata; the folder and photo methods below
     * follow the same pattern.
     */
    public ClientResponse updateCollectionMetadata(CollectionMetadata collectionMeta) throws Exception {
        ClientResponse response = post("collections/" + collectionMeta.getCatalogUuid() + "/"
                + collectionMeta.getLocalId() + "/metadata", collectionMeta);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to update collection metadata: "
                    + response.getEntity(String.class));
        }
        
        return response;
    }
    
    /**
     * Unlike deletePreview, a 404 here is thrown as a failure.
     */
    public ClientResponse deleteCollection(String catalogUuid, String collectionLocalId) throws Exception {
        ClientResponse response = delete("collections/" + catalogUuid + "/"
                + collectionLocalId);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to delete collection: "
                    + response.getEntity(String.class));
        }

        return response;
    }
    
    public ClientResponse updateFolderMetadata(FolderMetadata folderMeta) throws Exception {
        ClientResponse response = post("folders/" + folderMeta.getCatalogUuid() + "/"
                + folderMeta.getLocalId() + "/metadata", folderMeta);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to update folder metadata: "
                    + response.getEntity(String.class));
        }
        
        return response;
    }
    
    public ClientResponse deleteFolder(String catalogUuid, String folderLocalId) throws Exception {
        ClientResponse response = delete("folders/" + catalogUuid + "/"
                + folderLocalId);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to delete folder: "
                    + response.getEntity(String.class));
        }
        
        return response;
    }
    
    public ClientResponse updatePhotoMetadata(PhotoMetadata photoMeta) throws Exception {
        ClientResponse response = post("photos/" + photoMeta.getCatalogUuid()          
                + "/" + photoMeta.getLocalId() + "/metadata", photoMeta);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to update photo metadata: "
                    + response.getEntity(String.class));
        }
        
        return response;
    }
    
    public ClientResponse deletePhoto(String catalogUuid, String photoLocalId) throws Exception {
        ClientResponse response = delete("photos/" + catalogUuid + "/"
                + photoLocalId);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to delete photo: "
                    + response.getEntity(String.class));
        }
        
        return response;
    }
    
    public ClientResponse updateVolumeMetadata(VolumeMetadata volume) throws Exception {
        ClientResponse response = post("volumes/" + volume.getUuid() + "/metadata", volume);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to update volume metadata: "
                    + response.getEntity(String.class));
        }

        return response;
    }
    
    public ClientResponse deleteVolume(String volumeUuid) throws Exception {
        ClientResponse response = delete("volumes/" + volumeUuid);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to delete volume: "
                    + response.getEntity(String.class));
        }

        return response;
    }

    /**
     * The dimension goes into the path between the local id and preview; the overload below leaves
     * it out.
     */
    public ClientResponse uploadPreview(String catalogUuid, String photoLocalId, int dimension, byte[] preview) throws Exception {
        ClientResponse response = post("photos/" + catalogUuid + "/" + photoLocalId
                + "/" + dimension + "/preview", preview);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to upload preview: "
                    + response.getEntity(String.class));
        }

        return response;
    }
    
    public ClientResponse uploadPreview(String catalogUuid, String photoLocalId, byte[] preview) throws Exception {
        ClientResponse response = post("photos/" + catalogUuid + "/" + photoLocalId
                + "/preview", preview);

        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to upload preview: "
                    + response.getEntity(String.class));
        }

        return response;
    }

    public ClientResponse deletePreview(String catalogUuid, String photoLocalId) throws Exception {
        ClientResponse response = delete("photos/" + catalogUuid + "/" + photoLocalId
                + "/preview");

        // Ignore when already deleted (NOT_FOUND)
        if (response.getStatus() >= 300 && response.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
            // Reached for any status of 300 or more except 404; for example, 500 throws, while 404
            // returns the response as a success.
            throw new Exception("MasterCatalog failed to delete preview: "
                    + response.getEntity(String.class));
        }

        return response;
    }

    /**
     * Order matters: every part and the completion call need the upload id from the start call,
     * and completion sends the byte count from the parts along with the md5. A failure in any step
     * throws, and the remaining steps are skipped.
     */
    public ClientResponse uploadOriginal(String catalogUuid, String photoLocalId, File file, String md5sum) throws Exception {
        String uploadId = startMultipartUpload(catalogUuid, photoLocalId);
        int size = uploadOriginalInChunks(catalogUuid, photoLocalId, file, uploadId);
        return completeMultipartUpload(catalogUuid, photoLocalId, uploadId, size, md5sum);
    }

    /**
     * Starts a multi-part upload for an original, returns upload ID
     */
    private String startMultipartUpload(String catalogUuid, String photoLocalId)
            throws ClientHandlerException, UniformInterfaceException, Exception {
        
        String uri = "photos/" + catalogUuid + "/" + photoLocalId
                + "/original/start-mp/" + UPLOAD_CHUNK_SIZE;
        // A POST with no body; the response entity is the upload id as plain text.
        ClientResponse response = post(uri);
        
        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to start multipart upload: "
                    + response.getEntity(String.class));
        }
        
        return response.getEntity(String.class);
    }

    /**
     * Uploads an original in chunks using specified uploadId, returns the number of bytes sent
     */
    private int uploadOriginalInChunks(String catalogUuid, String photoLocalId, File file,
            String uploadId) throws Exception {

        String uri = "photos/" + catalogUuid + "/" + photoLocalId
                + "/original/upload-mp/" + uploadId;
        
        int offset = 0;
        // One buffer serves every read, and each read fills at most 4 MiB.
        byte[] buff = new byte[UPLOAD_CHUNK_SIZE];
        InputStream is = new FileInputStream(file);
        try {
            while (true) {
                int size = is.read(buff);
                if (size == -1) {
                    break;
                }
                
                // A short read gives a smaller part, so the buffer is trimmed to exactly size
                // bytes before hashing and posting; otherwise bytes left from the previous part
                // would be sent too.
                if (size < buff.length) {
                    buff = Arrays.copyOf(buff, size);
                }
                
                // The range is inclusive. For a 10 MiB file the parts are 0-4194303,
                // 4194304-8388607 and 8388608-10485759, and the method returns 10485760. An empty
                // file sends no parts and returns 0.
                String range = offset + "-" + (offset + size - 1);
                
                // Each part path carries the Glacier tree hash of exactly the bytes being posted,
                // followed by the range.
                String partUri = uri + "/" + TreeHashGenerator.calculateTreeHash(
                        new ByteArrayInputStream(buff)) + "/" + range;

                ClientResponse response = post(partUri, buff);
                if (response.getStatus() >= 300) {
                    throw new Exception("MasterCatalog failed to upload part " + range + ": "
                            + response.getEntity(String.class));
                }
                
                offset += size;
            }
        } finally {
            is.close();
        }
        
        return offset;
    }

    /**
     * Completes upload of an original
     */
    private ClientResponse completeMultipartUpload(String catalogUuid, String photoLocalId,
            String uploadId, int size, String md5sum) throws ClientHandlerException,
            UniformInterfaceException, Exception {

        // Both the total size from uploadOriginalInChunks and the caller's md5 are part of the
        // path.
        String uri = "photos/" + catalogUuid + "/" + photoLocalId
                + "/original/complete-mp/" + uploadId + "/" + size + "/" + md5sum;
        ClientResponse response = post(uri);
        
        if (response.getStatus() >= 300) {
            throw new Exception("MasterCatalog failed to complete multipart upload: "
                    + response.getEntity(String.class));
        }
        
        return response;
    }
    
    /**
     * Cancels all pending requests
     */
    private static void cancellAllRequests() {
        // A new client replaces the old one, and masterCatalog is cleared so that getResource
        // builds the next resource from it.
        client = new ApacheHttpClient();
        client.setChunkedEncodingSize(4 * 1024);
        masterCatalog = null;
        
        for (Future<ClientResponse> request: inprogressRequests) {
            // Interrupting cancel makes future.get in sendRequest throw CancellationException,
            // which that loop counts as a failed attempt and retries after waitForConnection.
            request.cancel(true);
        }
    }
    
    /**
     * Switches to a new master catalog URL, replacing the network monitor
     * @param masterCatalogUrl
     */
    protected static void setMasterCatalogUrl(String masterCatalogUrl) {
        // The old monitor is only asked to stop. The new monitor gets the same listener, so a
        // network loss still cancels requests. The next request builds a resource on the new URL.
        networkMonitor.terminate();
        MasterCatalogClient.masterCatalogUrl = masterCatalogUrl;
        masterCatalog = null;
        networkMonitor = new NetworkMonitor(masterCatalogUrl);
        networkMonitor.addNetworkMonitorListener(networkMonitorListener);
    }
    
    protected ClientResponse delete(String path) throws Exception {
        return sendRequest(RequestType.DELETE, path, null);
    }
    
    protected ClientResponse post(String path, Object payload) throws Exception {
        return sendRequest(RequestType.POST, path, payload);
    }
    
    protected ClientResponse post(String path) throws Exception {
        return sendRequest(RequestType.POST, path, null);
    }

    /**
     * A null masterCatalog, left by a client swap or URL change, is rebuilt against the current
     * client and masterCatalogUrl.
     */
    protected static AsyncWebResource getResource() {
        if (masterCatalog == null) {
            masterCatalog = client.asyncResource(masterCatalogUrl);
        }
        return masterCatalog;
    }

    
    private static enum RequestType {
        POST, DELETE
    }
    
    /**
     * The first response received is returned whatever its status; only cancellation or execution
     * errors lead to another try.
     */
    private ClientResponse sendRequest(RequestType requestType, String path, Object payload) throws Exception {
        // Fails before any network activity when no account is authorized.
        if (!CRMClient.isAuthorized()) {
            throw new Exception("MasterCatalog connection is not authorized. Please authorize an account first");
        }
        
        Throwable throwable = null;
        
        // Stops early if the thread is interrupted; an interrupt before the first try leaves
        // throwable null in the final exception.
        for (int i = 0; !Thread.currentThread().isInterrupted() && i < MAX_ATTEMPTS; i++) {
            // Wait for the connection to be back
            networkMonitor.waitForConnection();

            try {
                // The token is read from CRMClient again on each attempt and sent in the
                // AuthorizationToken header.
                AsyncWebResource resource = getResource().path(path);
                AsyncWebResource.Builder builder = resource.header("AuthorizationToken", CRMClient.getToken());
                Future<ClientResponse> future = null;
                
                if (requestType == RequestType.POST) {
                    // A null payload sends a POST with no body, as the multipart start and
                    // complete calls do.
                    future = payload != null ? builder.post(ClientResponse.class, payload) : builder.post(ClientResponse.class);
                } else {
                    // RequestType.DELETE
                    future = builder.delete(ClientResponse.class);
                }
                
                // Registered before waiting so cancellAllRequests can cancel it; removed in
                // finally whether get returns or throws.
                inprogressRequests.add(future);

                ClientResponse response;
                try {
                    response = future.get();
                } finally {
                    inprogressRequests.remove(future);
                }
                // Buffering reads the whole body into memory, so callers can still call getEntity
                // after the call, as their error messages do.
                response.bufferEntity();
                return response;
            } catch (CancellationException ce) {
                log.warn("Connection to MasterCatalog was cancelled. Retrying...");
                throwable = ce;
            } catch (ExecutionException ee) {
                log.warn("Failed to post to MasterCatalog: " + ee.getCause() + ". Retrying...");
                throwable = ee.getCause();
            }
        }
        
        log.error("Communication with MasterCatalog failed MAX_ATTEMPTS times. Giving up.");

        // Wraps the last cause seen, for example the failure from the third execution.
        throw new Exception("Could not send request to MasterCatalog: " + throwable, throwable);
    }
}
