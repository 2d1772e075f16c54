package com.renrovo.passenger.pojo;

/**
 * The stored OAuth access token. The token itself is null when the user has not logged in.
 */
public class UserToken {

    private String accessToken;

    public UserToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
