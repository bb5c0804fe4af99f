/*
 * Holds the session token and the logged-in user's settings.
 */
package com.evteza.hellokid.bean;

/**
 * What the page sends with onLogin.
 */
public class LoginInfo {
    public String token;
    public User user;

    public static class User {
        public int id;
        public Integer schoolId;
        public int faceType;
        public float faceThreshold;
    }

    @Override
    public String toString() {
        // Leaves the token out; prints null for a missing user, otherwise id/schoolId, e.g.
        // 7/null.
        return "LoginInfo{user=" + (user == null ? null : user.id + "/" + user.schoolId) + "}";
    }
}
