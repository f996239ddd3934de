/*
 * Fetches one user by GET from users/<userId>/ under the base URL, with an empty body.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.Request;

public class UserRequestGET extends Request {
    private int userId;

    /**
     * userId stays 0 here, so the URL ends in users/0/.
     */
    public UserRequestGET(Gson gson) {
        super(gson);
    }
    public UserRequestGET(Gson gson, int userId) {
        super(gson);
        this.userId = userId;
    }

    @Override
    protected String getUrl() {
        return getBaseUrl() + "users/" + userId + "/";
    }

    @Override
    protected String getPostParameters() {
        return "";
    }
}
