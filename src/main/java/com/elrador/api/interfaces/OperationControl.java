package com.elrador.api.interfaces;

import com.elrador.exceptions.RequestCancelled;

/**
 * Progress callback for long transfers, which may also cancel them.
 */
public interface OperationControl {
    /**
     * @param completed bytes done so far
     * @throws RequestCancelled to stop the transfer
     */
    void continueOperation(long completed) throws RequestCancelled;

    /**
     * @return the minimum time between two progress calls, in milliseconds
     */
    long getInterval();
}
