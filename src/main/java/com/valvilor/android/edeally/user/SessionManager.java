package com.valvilor.android.edeally.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valvilor.android.edeally.model.User;
import com.facebook.Session;
import com.facebook.model.GraphUser;

/**
 * This class contains global helper functions for session management
 */
public class SessionManager {
	/* Subtypes */
	public enum SESSION_TYPE { FACEBOOK, EDEALLY }
	public enum SESSION_STATUS { CLOSED, OPENED }
	
	/* Variables */
    private static SessionManager instance=null;
    private String authToken;
    private Context context;
    private User currentUser;
    private GraphUser facebookUser;
    private SESSION_TYPE type;
    private SESSION_STATUS status;
    
    /**
     * Constructor
     */
    private SessionManager(Context context)
    {
    	authToken = "";
    	currentUser = null;
    	facebookUser = null;
        this.context = context;
        
		// check if already connected
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored session is restored only when all three keys exist. Otherwise status stays null
        // and isOpened() returns false.
        if(prefs.contains("auth_token") && prefs.contains("user_id")
           && prefs.contains("session_type")) {
        	
        	String type = prefs.getString("session_type","");
        	long uid = prefs.getLong("user_id",-1);
        	// Any stored session_type other than "edeally", including an empty one, is read as
        	// FACEBOOK.
        	this.type = type.equals("edeally") ? SESSION_TYPE.EDEALLY : SESSION_TYPE.FACEBOOK;
			authToken = prefs.getString("auth_token","");
			// Only the user id is restored, so the User starts with nothing but its id.
			// facebookUser stays null until setFacebookUser is called.
			currentUser = new User(uid);
			status = SESSION_STATUS.OPENED;
        }
    }
    
    /**
     * Get a instance of SessionManager singleton
     * @return SessionManager instance
     */
    public static SessionManager getInstance(Context context)
    {
        // The context from the first call is kept for the singleton's lifetime. Later calls ignore
        // their argument.
        if (instance==null){
        	instance = new SessionManager(context);
        }
        
        return instance;
    }


    /**
     * Access the authentication token of the current session
     * @return authentication token
     */
    public String getAuthToken() {
        return authToken;
    }
    
    /**
     * Open a session with the user type that is in param
     * @param authToken
     * 		session token
     * @param user
     * 		user associate to the session
     * @param type
     * 		type of the session
     */
    public synchronized void open(String authToken, User user, SESSION_TYPE type) {
		this.authToken = authToken;
		this.type = type;
		this.status = SESSION_STATUS.OPENED;
		currentUser = user;
    }
    
    /**
     * Close the current session
     */
    public synchronized void close() {
    	// The Facebook token is cleared only for FACEBOOK sessions. EDEALLY sessions just drop the
    	// local fields below.
    	if(type == SESSION_TYPE.FACEBOOK) {
			Session.getActiveSession().closeAndClearTokenInformation();
			facebookUser = null;
    	}
		
		// currentUser is left as is. Only the token, type and status are reset.
		authToken = "";
		type = null;
		status = null;
    }

    /**
     * Tells if a session is opened
     * @return boolean
     */    
    public boolean isOpened() {
    	// status is null after close() and when no stored session was found, so both count as not
    	// opened.
    	return (status == SESSION_STATUS.OPENED);
    }
    
    /**
     * Get the current user 
     * @return the user who is in session
     */
    public User getCurrentUser() {
    	return currentUser;
    }
    
    /**
     * Set the current user
     * @param user
     */
    public void setCurrentUser(User user) {
    	currentUser = user;
    }
    
    /**
     * Get the current facebook user 
     * @return the user who is in session
     */
    public GraphUser getFacebookUser() {
    	return facebookUser;
    }
    
    /**
     * Set the current facebook user
     * @param fbuser
     */
    public void setFacebookUser(GraphUser fbuser) {
    	this.facebookUser = fbuser;
    }
    
    /**
     * Get the type of the current session
     * @return the session type
     */
    public SESSION_TYPE getSessionType() {
    	return type;
    }
}
