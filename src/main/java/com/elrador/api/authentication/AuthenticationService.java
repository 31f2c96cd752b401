/*
 * Lazily created singleton that forwards sign-in, sign-up and credential checks to the
 * Authentication instance and returns its UserCredentials. Each method only passes its arguments
 * through, and RemoteServerException comes straight from those calls.
 */
package com.elrador.api.authentication;

import com.elrador.api.authentication.blur.BlurCredentials;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.Authentication;

public class AuthenticationService
{
	private static AuthenticationService authService = null;

	private AuthenticationService()
	{
	}

	public static AuthenticationService getInstance()
	{
		// Created on the first call and reused afterwards.
		if (authService == null)
		{
			authService = new AuthenticationService();
		}

		return authService;
	}

	public UserCredentials authenticateUser(String email, String password,
			String deviceName, String deviceDescription)
		throws RemoteServerException
	{
		return Authentication.getInstance().signin(email, password,
				deviceName, deviceDescription);
	}

	public UserCredentials authenticateUser(BlurCredentials credentials,
			String deviceName, String deviceDescription)
		throws RemoteServerException
	{
		return Authentication.getInstance().signin(credentials,
				deviceName, deviceDescription);
	}

	public UserCredentials registerUser(boolean isBlur, String name, String email,
			String password, String passwordConfirmation,
			String deviceName, String deviceDescription)
		throws RemoteServerException
	{
		return Authentication.getInstance().signup(isBlur, name,
				email, password, passwordConfirmation,
				deviceName, deviceDescription);
	}

	public UserCredentials verifyCredentials(UserCredentials userCredentials,
			String deviceName, String deviceDescription)
		throws RemoteServerException
	{
		// Null input is returned as null with no remote call. Otherwise only the token and user
		// auth secret are sent, and the returned credentials replace the input.
		if (userCredentials != null)
		{
			userCredentials =
				Authentication.getInstance().verifyAuthentication(userCredentials.getToken(),
					userCredentials.getUserAuthSecret(), deviceName, deviceDescription);
		}

		return userCredentials;
	}
}
