/*
 * Fetches the user-hash resource of one user by GET, with an empty body; the user id becomes part
 * of the path.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class UserHashRequestGET extends Request {
    private int userId;

    /**
     * userId stays 0 here, so the URL ends in user-hash/0/.
     */
    public UserHashRequestGET(Gson gson) {
        super(gson);
    }
    public UserHashRequestGET(Gson gson, int userId) {
        super(gson);
        this.userId = userId;
    }

    @Override
    protected String getUrl() {
        return getBaseUrl() + "user-hash/" + userId + "/";
    }

    @Override
    protected String getPostParameters() {
        return "";
    }
}
