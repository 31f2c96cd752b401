/*
 * The states a task moves through, from waiting to finished.
 */
package com.elrador.constants;

public enum TaskStatus {
    QUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED
}
