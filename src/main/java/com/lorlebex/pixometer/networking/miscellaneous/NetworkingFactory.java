/*
 * Static networking helpers. One builds a lookup from common HTTP status codes to string resource
 * ids for user-facing messages; the other builds the versioned API base URL from the server URL
 * stored in preferences.
 */
package com.lorlebex.pixometer.networking.miscellaneous;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.base.SerializableSparseArray;
import com.lorlebex.pixometer.utils.Preferences;

import java.net.HttpURLConnection;

/**
 * Global helpers for networking.
 */
public class NetworkingFactory {

    /**
     * Common HTTP statuses.
     *
     * @return
     */
    public static SerializableSparseArray getStatuses() {
        // A new map is built on every call, so no instance is shared between callers.
        final SerializableSparseArray statuses = new SerializableSparseArray();

        // Statuses for requests:
        statuses.append(HttpURLConnection.HTTP_OK, R.string.http_status_200);
        statuses.append(HttpURLConnection.HTTP_CREATED, R.string.http_status_201);
        statuses.append(HttpURLConnection.HTTP_MOVED_PERM, R.string.http_status_301);
        // HttpURLConnection has no constant for 307 Temporary Redirect, hence the literal.
        statuses.append(307, R.string.http_status_307);
        statuses.append(HttpURLConnection.HTTP_BAD_REQUEST, R.string.http_status_400);
        statuses.append(HttpURLConnection.HTTP_UNAUTHORIZED, R.string.http_status_401);
        statuses.append(HttpURLConnection.HTTP_INTERNAL_ERROR, R.string.http_status_500);
        return statuses;
    }

    public static String getUrl() {
        // The path is appended directly, so the stored server URL needs a trailing slash: a value
        // ending in "/" yields ".../api/v1/", while one without it has the path joined with no
        // separator.
        final String versionPath = "api/v1/";
        return Preferences.getServerUrl() + versionPath;
    }


}
