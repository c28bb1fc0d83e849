/*
 * Base class for sync services that run one HTTP request, held in mSyncRequest, and record when a
 * sync last succeeded under a preference key chosen by the subclass. A subclass sets mSyncRequest
 * before executing it, then calls the base handleIntent after success, which stores the current
 * uptime clock value. When an error occurs, the HTTP status of a request still held in
 * mSyncRequest is added to the result bundle.
 */
package de.rendavia.mticket.services.sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.io.IOException;

public abstract class SyncService<T extends BaseHttpRequest<?>> extends BaseHttpService {

    protected T mSyncRequest;
    private MobileShopPrefKey mPrefKey;

    public SyncService(MobileShopPrefKey prefKey) {
        mPrefKey = prefKey;
    }

    @Override
    protected void handleIntent(Intent intent) throws HttpResponseException, ServiceException, IOException, SimpleException {
        updateLastSyncDateOnSharedPrefs(SystemClock.uptimeMillis());
    }

    protected boolean isFirstSync() {
        // Loading falls back to -1 when nothing is stored, so only a never-written key or a stored
        // negative value counts as a first sync.
        return getLastSyncDate() < 0;
    }

    protected long getLastSyncDate() {
        return SharedPrefStore.loadLong(getApplicationContext(), mPrefKey, -1);
    }

    protected void updateLastSyncDateOnSharedPrefs(long date) {
        SharedPrefStore.saveLong(getApplicationContext(), mPrefKey, date);
    }

    @Override
    protected Bundle doInCaseofException(Exception e, Bundle sb) {
        HttpResponseStatus o = null;
        // Both checks are needed: the request may have failed before any response existed, and
        // then no status is added.
        if (mSyncRequest != null && mSyncRequest.getResponse() != null) {
            o = mSyncRequest.getResponse().getStatus();
        }
        if (o != null) {
            sb.putParcelable("http_response_status", o);
        }
        return super.doInCaseofException(e, sb);
    }
}
