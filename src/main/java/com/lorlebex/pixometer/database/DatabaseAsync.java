package com.lorlebex.pixometer.database;

/**
 * An interface that provides the asynchronous database query methods.
 * Results are delivered to the given DatabaseListener.
 */
public interface DatabaseAsync {
    /**
     * Implementations return before the query finishes; callers must wait for the listener
     * callback for results.
     */
    void searchMeters(String query, DatabaseListener listener);

    void getMeters(DatabaseListener listener);

    void getMetersWithReadingsFrom(DatabaseListener listener, boolean metersWithout, DatabaseAdapter.Since since);

    void getMetersWithoutReadings(DatabaseListener listener);

    void getMetersWithZip(String zip, DatabaseListener listener);
}
