/*
 * Checks which failures RemoteServerException treats as connectivity issues: wrapped socket errors
 * and ServerOfflineException count, while a plain wrapped IOException and
 * ServerValidationException do not.
 */
package com.elrador.exceptions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class RemoteServerExceptionTest {

    @Test
    public void onlyNetworkFailuresAreConnectivityIssues() {
        assertTrue(RemoteServerException.wrapExceptions("x", new SocketException()).isConnectivityIssue());
        // SocketTimeoutException does not extend SocketException, so it needs its own case.
        assertTrue(RemoteServerException.wrapExceptions("x", new SocketTimeoutException()).isConnectivityIssue());
        assertTrue(new ServerOfflineException("x").isConnectivityIssue());
        assertFalse(RemoteServerException.wrapExceptions("x", new IOException()).isConnectivityIssue());
        assertFalse(new ServerValidationException("Email taken").isConnectivityIssue());
    }
}
