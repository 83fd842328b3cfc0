/*
 * Keeps the signed-in user's token, id and name in one process-wide object reached through
 * getInstance, which creates it on first use; createInstance always replaces it with an empty one.
 */
package com.galridex.reader.utility;

public class SessionInfo {

    private static SessionInfo instance;
    private String token;
    private String userId;
    private String userName;

    public static SessionInfo createInstance() {
        if (instance != null) {
            instance = null;
        }
        instance = new SessionInfo();
        return instance;
    }
    
    public static SessionInfo getInstance() {
        if (instance == null) {
            instance = new SessionInfo();
        }
        return instance;
    }

    /**
     * Drops the shared reference and blanks this object's fields, so the next getInstance call
     * builds a fresh empty instance.
     */
    public void clear() {
        if (instance != null) {
            instance = null;
        }
        this.token = null;
        this.userId = null;
        this.userName = null;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public String getUserName() {
        return userName;
    }

    public String getToken() { return token; }

    /**
     * True only for a non-null empty name; a null name gives false.
     */
    public boolean hasEmptyUserName() {
        return userName != null && userName.isEmpty();
    }
    
    public void set(String token, String userId, String userName) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
    }

}
