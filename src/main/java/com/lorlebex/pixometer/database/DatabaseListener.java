package com.lorlebex.pixometer.database;

/**
 * Specifies the method to receive data from database queries.
 */

public interface DatabaseListener {
    /**
     * Receivers must cast data to the type the issuing query delivers.
     */
    void onDataReceived(Object data);
}
