package com.elrador.droid.managers;

import android.util.Log;

import com.elrador.api.authentication.AuthenticationService;
import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.authentication.blur.BlurCredentials;
import com.elrador.configuration.BuildSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.droid.ZumoDroid;
import com.elrador.exceptions.RemoteServerException;

/**
 * A class for authenticating users on a remote server.
 * 
 */
public class AuthenticationManager
{
    private static final String TAG = AuthenticationManager.class.getSimpleName();
    
    /**
     * Created lazily under the class lock. The credentials field is loaded from UserSettings when
     * the instance is built.
     */
    private static AuthenticationManager instance;
    
    /**
     * Singleton constructor.
     */
    private AuthenticationManager()
    {
    }
    
    /**
     * Gets the single instance of this class.
     * 
     * @return a reference to this class' single instance.
     */
    public synchronized static AuthenticationManager getInstance()
    {
        if (AuthenticationManager.instance == null)
            AuthenticationManager.instance = new AuthenticationManager();
        
        return AuthenticationManager.instance;
    }
    
    /**
     * Read once at construction, so later changes to UserSettings made elsewhere are not seen
     * here.
     */
    private UserCredentials credentials = UserSettings.getCredentials();
    
    /**
     * Verifies user credentials on a remote server.
     * 
     * @return true if the user credentials are correct, otherwise false.
     * @throws RemoteServerException if a remote server error occurs.
     */
    public boolean verifyCredentials () throws RemoteServerException
    {
    	boolean isVerified = false;
		// Without credentials no request is made and the result is false.
		if(credentials != null){
	        // Only a non-null reply is checked. The returned credentials are discarded and the
	        // stored ones are kept.
	        UserCredentials tmpCredentials = AuthenticationService.getInstance().verifyCredentials(credentials, "Android", ZumoDroid.getAppVersion());
	
	        if (tmpCredentials != null)
	            isVerified = true;
		}
        
        return isVerified;
    }
    
    /**
     * Whether or not the user is currently authenticated.
     * 
     * This does not query the authentication service.
     * 
     * @return true if credentials are present.
     */
    public boolean isAuthenticated()
    {
    	return credentials != null;
    }
    
    /**
     * Authenticates a user on a remote server.
     * 
     * @param emailAddress to use as the username.
     * @param password to use for authentication.
     * @return true if the authentication was successful, otherwise false.
     * @throws RemoteServerException if a remote server error occurs.
     */
    public synchronized boolean signin (String emailAddress, String password) throws RemoteServerException
    {
    	// The field is replaced before the check. A null result leaves this instance
    	// unauthenticated, while credentials saved earlier remain in UserSettings.
    	this.credentials = AuthenticationService.getInstance().authenticateUser(emailAddress, password, "Android", ZumoDroid.getAppVersion());
        
        boolean isAuthenticated = isAuthenticated();
        
        if (isAuthenticated)
            UserSettings.setCredentials(credentials);
        
        return isAuthenticated;
    }
    
    /**
     * Authenticates a user on a remote server using Blur credentials.
     * 
     * @param blurCredentials to use to authenticate a user on the server.
     * @return true if the credentials were successful, otherwise false.
     * @throws RemoteServerException if a remote server error occurs.
     */
    public synchronized boolean signin (BlurCredentials blurCredentials) throws RemoteServerException
    {
        boolean isAuthenticated;
        
        // When Blur credentials are disabled, the email and password go through the plain sign-in
        // path. That nested call re-enters the same monitor, which Java allows.
        if (BuildSettings.disableBlurCredentials())
        {
            isAuthenticated = signin(blurCredentials.getEmail(), blurCredentials.getPassword());
        }
        else
        {
        	this.credentials = AuthenticationService.getInstance().authenticateUser(blurCredentials, "Android", ZumoDroid.getAppVersion());
            
        	isAuthenticated = isAuthenticated();
            
            if (isAuthenticated)
                UserSettings.setCredentials(credentials);
        }
        
        return isAuthenticated;
    }
    
    /**
     * Signs a user out.
     */
    public void signout()
    {
        // Saved credentials and user data are cleared first. The in-memory credentials are cleared
        // last.
        Log.w(TAG, "Clearing all user data");
        
        UserSettings.clearCredentials();
        InitializationManager.clearUserData();
        
        this.credentials = null;
    }
    
    /**
     * Registers a user on a remote server.
     * 
     * @param name of the user to register.
     * @param emailAddress of the user to register.
     * @param password of the user to register.
     * @param passwordConfirmation of the user to register.
     * @return true if registration was successful, otherwise false.
     * @throws RemoteServerException if a remote server error occurs.
     */
    public synchronized boolean signup (String name, String emailAddress, String password, String passwordConfirmation) throws RemoteServerException
    {
        // The first argument is true when Blur credentials are enabled. A successful registration
        // also signs the user in.
        this.credentials = AuthenticationService.getInstance().registerUser(!BuildSettings.disableBlurCredentials(), name, emailAddress, password, passwordConfirmation, "Android", ZumoDroid.getAppVersion());
        
        boolean isAuthenticated = isAuthenticated();
        
        if (isAuthenticated)
            UserSettings.setCredentials(credentials);
        
        return isAuthenticated;
    }
    
    /**
     * Gets user credentials.
     * 
     * @return user credentials.
     */
    public UserCredentials getCredentials()
    {
        return credentials;
    }
}
