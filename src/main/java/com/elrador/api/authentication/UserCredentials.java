/*
 * Holds the four account strings as one immutable value whose equality and hash cover all four
 * fields, any of which may be null.
 */
package com.elrador.api.authentication;

import org.apache.commons.lang.StringUtils;

/**
 * The signed-in user's API token and secret, with the account's email and name. Equal values are
 * equal keys.
 */
public class UserCredentials {
    private final String token;
    private final String userAuthSecret;
    private final String email;
    private final String username;

    /**
     * Stores the values as given, nulls included; the fields are final, so an instance's hash
     * never changes after construction.
     */
    public UserCredentials(String token, String userAuthSecret, String email, String username) {
        this.token = token;
        this.userAuthSecret = userAuthSecret;
        this.email = email;
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public String getUserAuthSecret() {
        return userAuthSecret;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserCredentials)) {
            return false;
        }
        UserCredentials other = (UserCredentials) obj;
        // StringUtils.equals treats two nulls as equal and a null against a value as different.
        return StringUtils.equals(token, other.token)
                && StringUtils.equals(userAuthSecret, other.userAuthSecret)
                && StringUtils.equals(email, other.email)
                && StringUtils.equals(username, other.username);
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, combined 31-wise from a seed of 17 with nulls counting
        // 0, so equal credentials always hash alike.
        int result = 17;
        for (String s : new String[] { token, userAuthSecret, email, username }) {
            result = 31 * result + (s == null ? 0 : s.hashCode());
        }
        return result;
    }
}
