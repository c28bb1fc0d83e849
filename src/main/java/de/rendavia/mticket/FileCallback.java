/*
 * Callback interface: onFileSaved reports a resource written to a file, onFinished reports overall
 * success.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.resource.Resource;

import java.io.File;

public interface FileCallback {

    void onFileSaved(Resource resource, File file);

    void onFinished(boolean isSuccessful);
}
