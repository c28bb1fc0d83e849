/*
 * Keeps a backend's resource files in line with the resource hashes and verifies them on disk. An
 * UPDATE intent compares the config's hash with the stored backend hash and only verifies if they
 * match. Otherwise it fetches the resource list, stores it, removes files no longer referenced and
 * announces each resource to download. Every resource's file is then checked by SHA-1 and
 * downloaded again, up to three tries, when it does not match. Progress goes out as local
 * broadcasts, along with RESULT_ERROR results to the intent's receiver, while the static sState
 * lets isWorking report a run in progress.
 */
package de.rendavia.mticket.services.resources;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.messages.AppConfig;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.resource.ResourceList;
import de.rendavia.mticket.peer.resource.ResourcePeer;
import de.rendavia.mticket.request.resource.FileDownloadRequest;
import de.rendavia.mticket.request.resource.InfoRequest;
import de.rendavia.mticket.services.BaseHttpService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResourceService extends BaseHttpService {

    /**
     * Fixed job ID, since JobIntentService requires the same ID for every enqueue of this class.
     */
    public static final int JOB_ID = 3333;

    /**
     * Intent actions handled by handleIntent; any other action is ignored.
     */
    public static final String ACTION_VERIFY = ResourceService.class.getName() + ".VERIFY";
    public static final String ACTION_UPDATE = ResourceService.class.getName() + ".UPDATE";

    public static final String EXTRA_HASH = ResourceService.class.getName() + ".HASH";
    public static final String EXTRA_BACKEND = ResourceService.class.getName() + ".BACKEND";

    /**
     * Local broadcast actions: FILE_LOADED is sent per resource, and FINISHED is sent once per
     * accepted run.
     */
    public static final String ACTION_FILE_LOADED = ResourceService.class.getName() + ".FILE_LOADED";
    public static final String ACTION_FINISHED = ResourceService.class.getName() + ".FINISHED";

    /**
     * Extras in those broadcasts: the parcelable resource, the file path (which may be null) and
     * the overall success flag.
     */
    public static final String RESULT_RESOURCE = ResourceService.class.getName() + ".RESOURCE";
    public static final String RESULT_PATH = ResourceService.class.getName() + ".PATH";
    public static final String RESULT_SUCCESS = ResourceService.class.getName() + ".SUCCESS";

    private static final String TAG = "ResourceService";
    /**
     * Number of download attempts per file made by downloadFile.
     */
    private static final int DOWNLOAD_TRY_COUNT = 3;
    /**
     * Values for the static sState, which is shared by every instance in the process. It is set to
     * WORKING once an action is accepted and back to IDLE on each exit after that.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_WORKING = 1;
    private static final int MODE_VERIFY = 0;
    private static final int MODE_UPDATE = 1;
    /**
     * keeps track of the state of the resources download process
     */
    private static int sState = STATE_IDLE;

    /**
     * Always enqueues an UPDATE carrying the config's resource hash and the backend's identifier.
     */
    public static void start(Context context, Backend backend, AppConfig config) {
        Intent intent = new Intent(context, ResourceService.class);

        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_HASH, config.getResources());
        intent.putExtra(EXTRA_BACKEND, backend.getIdentifier());

        JobIntentService.enqueueWork(context, ResourceService.class, JOB_ID, intent);
    }

    public static boolean isWorking() {
        return sState != STATE_IDLE;
    }

    @Override
    protected void handleIntent(Intent intent) {
        ResourcePeer peer = createPeer(intent);
        int mode;
        String hash = null;

        if (ACTION_UPDATE.equals(intent.getAction())) {
            hash = intent.getStringExtra(EXTRA_HASH);
            String currentHash = peer.getBackendHash();
            // Picks the mode. Two null hashes give VERIFY, and a null hash with a stored one gives
            // UPDATE. Otherwise the hashes are compared ignoring case, so "ABC" and "abc" give
            // VERIFY. A non-null hash with nothing stored gives UPDATE, because
            // equalsIgnoreCase(null) is false.
            mode = (hash == null ? currentHash == null : hash.equalsIgnoreCase(currentHash)) ? MODE_VERIFY : MODE_UPDATE;
        } else if (ACTION_VERIFY.equals(intent.getAction())) {
            mode = MODE_VERIFY;
        } else {
            // Unknown actions return before sState changes, and no broadcast is sent.
            return;
        }
        sState = STATE_WORKING;

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        boolean success = false;
        List<Resource> resources = null;
        // Catch all exceptions from all methods to avoid crash in resource download service.
        try {
            if (mode == MODE_VERIFY) {
                resources = peer.queryAll(null, true, null);
            } else {
                List<Resource> update;
                // A null config hash clears the stored backend hash and replaces the stored list
                // with an empty one, without any InfoRequest.
                if (hash == null) {
                    hash = null;
                    update = resources = Collections.emptyList();
                } else {
                    // The server's list supplies both the new backend hash and the resources to
                    // store and verify.
                    ResourceList resourceList = (ResourceList) new InfoRequest(this).execute();
                    hash = resourceList.getHash();
                    update = resources = resourceList.getResources();
                }
                peer.setBackendHash(hash);
                List<Resource> toDownload = peer.queryAll(update, true, null);
                peer.replaceList(update);

                // Clean up files from disk which are no longer referenced by any resource
                peer = new ResourcePeer(this, DatabaseProvider.getInstance(getApplicationContext()), null);
                // A peer created without a backend identifier supplies the resources whose files
                // are kept; every other file under the tick directory is deleted.
                List<Resource> oldResources = peer.queryAll(null, true, null);
                deleteOldFiles(oldResources);

                // Each resource is announced with a null path before any download starts.
                for (Resource resource : toDownload) {
                    notifyChanged(resource, null, null);
                }
            }

            success = true;
            for (Resource resource : resources) {
                // verifyResource is the left operand, so every resource is still checked after a
                // failure, while one failure keeps success false.
                success = verifyResource(resource) && success;
            }
        } catch (Exception e) {
            // On an exception, the receiver gets RESULT_ERROR with the exception, and FINISHED is
            // broadcast as false; the remaining resources are not checked.
            sState = STATE_IDLE;
            // in case of an exception, return the exception and error code with intent
            Bundle extras = new Bundle();
            extras.putSerializable(BaseHttpService.EXCEPTION, e);
            sendResult(intent, RESULT_ERROR, extras);
            Intent finishedIntent = new Intent(ACTION_FINISHED);
            finishedIntent.putExtra(RESULT_SUCCESS, false);
            finishedIntent.putExtra(BaseHttpService.EXCEPTION, e);
            manager.sendBroadcast(finishedIntent);
            return;
        } catch (Throwable t) {
            // Non-Exception throwables are reported without details and then rethrown.
            sState = STATE_IDLE;
            sendResult(intent, RESULT_ERROR, new Bundle());
            Intent failedIntent = new Intent(ACTION_FINISHED);
            failedIntent.putExtra(RESULT_SUCCESS, false);
            manager.sendBroadcast(failedIntent);
            throw t;
        }
        sState = STATE_IDLE;
        if (!success) {
            // report the failed verification to the receiver
            Bundle extras = new Bundle();
            // A failed verification without an exception sends RESULT_ERROR with an empty bundle,
            // so no service name is included.
            sendResult(intent, RESULT_ERROR, extras);
        }
        // On normal completion, FINISHED always carries the overall result.
        Intent intentFinished = new Intent(ACTION_FINISHED);
        intentFinished.putExtra(RESULT_SUCCESS, success);
        manager.sendBroadcast(intentFinished);
    }

    private ResourcePeer createPeer(Intent intent) {
        String backendIdentifier = intent.getStringExtra(EXTRA_BACKEND);
        // Intents without a backend extra, such as VERIFY intents, fall back to the active
        // backend.
        if (backendIdentifier == null) {
            backendIdentifier = BackendManager.getActiveBackend().getIdentifier();
        }
        return new ResourcePeer(this, DatabaseProvider.getInstance(this), backendIdentifier);
    }

    /**
     * A matching file returns true without a broadcast. Otherwise the file is downloaded and
     * FILE_LOADED is broadcast with its path, plus the exception if the download threw, which is
     * then rethrown. The result is false when every attempt mismatches.
     */
    private boolean verifyResource(Resource resource) throws Exception {
        String path = FileUtils.getPathForSha1(ResourcePeer.getTickDirectory(this), resource.getHash());
        File file = new File(path);
        boolean success;

        if (verifyFile(resource, file)) {
            success = true;
        } else {
            try {
                success = downloadFile(resource, file, DOWNLOAD_TRY_COUNT);
            } catch (Exception e) {
                notifyChanged(resource, file, e);
                throw e;
            }
            notifyChanged(resource, file, null);
        }
        return success;
    }

    private static boolean verifyFile(Resource resource, File file) {
        // A missing or unreadable file gives a null hash, which counts as invalid.
        String hash = FileUtils.getSha1(file);
        return hash != null && hash.equalsIgnoreCase(resource.getHash());
    }

    private void notifyChanged(Resource resource, File file, Exception e) {

        Intent intent = new Intent(ACTION_FILE_LOADED);
        intent.putExtra(RESULT_RESOURCE, resource);
        intent.putExtra(RESULT_PATH, file == null ? null : file.getPath());
        if (e != null) {
            intent.putExtra(BaseHttpService.EXCEPTION, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Lists every file under the tick directory and takes out at most one entry per kept resource
     * whose path ends with "tick/<first two hash chars>/<rest>.blob". Every file left in the list
     * is deleted along with its emptied parents.
     */
    private void deleteOldFiles(List<Resource> newResources) {
        List<File> files = new ArrayList<>();
        FileUtils.getFileList(new File(ResourcePeer.getTickDirectory(this)), files);
        for (Resource resource : newResources) {
            String path = FileUtils.getPathForSha1("tick", resource.getHash());
            // Capturing the size once is enough, because the loop breaks right after the only
            // removal.
            final int count = files.size();
            for (int n = 0; n < count; ++n) {
                if (files.get(n).getPath().endsWith(path)) {
                    files.remove(n);
                    break;
                }
            }
        }

        for (File file : files) {
            FileUtils.deleteWithParents(file);
        }
    }

    private boolean downloadFile(Resource resource, File file, int tryCount) throws IOException, HttpResponseException,
            ServiceException, SimpleException {
        // For example, with tryCount 3 and a mismatch every time, three requests are made, the
        // file is deleted three times, and false is returned.
        while (tryCount > 0) {
            FileDownloadRequest request = FileDownloadRequest.create(this, resource, file);
            request.execute();
            // The SHA-1 of the downloaded file is compared with the expected hash; after a mismatch
            // the file is deleted and the request is retried, up to tryCount times.
            if (resource.getHash().equalsIgnoreCase(request.getSha1())) {
                return true;
            }
            // Also removes the two-character hash directory once it is empty.
            FileUtils.deleteWithParents(file);
            --tryCount;
        }
        return false;
    }

    @Override
    protected void sendSuccessResult(Intent intent) {
        Bundle extras = getServiceResultBundle();
        sendResult(getReceiver(intent), RESULT_OK, extras);
    }

    @Override
    protected String getServiceName() {
        // Reports the TAG constant as the service name in result bundles.
        return TAG;
    }

}
