package de.rendavia.mticket.services.resources;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.services.BaseHttpService;

/**
 * Turns the codes sent by ResourceService into callbacks; subclasses override only the callbacks
 * they need.
 */
public class ResourceResultReceiver extends ResultReceiver {

    private static final String TAG = "ResourceResultReceiver";

    public ResourceResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle extras) {
        if (resultCode == ResourceService.RESULT_OK) {
            onResourceDownloadFinished();
        } else if (resultCode == ResourceService.RESULT_PROGRESS) {
            // The progress code must carry RESULT_RESOURCE; if it is missing, this throws a
            // NullPointerException.
            Resource resource = extras.getParcelable(ResourceService.RESULT_RESOURCE);
            onResourceDownloaded(resource.getIdentifier());
        } else if (resultCode == ResourceService.RESULT_ERROR) {
            // The exception may be null, because several error paths send a bundle without
            // EXCEPTION.
            Exception e = (Exception) extras.getSerializable(BaseHttpService.EXCEPTION);
            onResourceDownloadFailed(e);
        }
    }

    /**
     * callback when resource is downloaded by the {@link ResourceService}
     *
     * @param identifier the identifier of the resource file
     */
    protected void onResourceDownloaded(String identifier) {

    }

    /**
     * callback when resource download failed by the {@link ResourceService}
     *
     * @param e exception that describes the error
     */
    protected void onResourceDownloadFailed(Exception e) {

    }

    /**
     * callback when resource download has finished by the {@link ResourceService}
     */
    protected void onResourceDownloadFinished() {

    }
}
