/*
 * Stand-in for the WinRun4J Windows service wrapper's AbstractService, which no reachable
 * registry serves. It holds only what RalnoNor and ServiceHost use: the shutdown flag, the
 * service entry point and the stop request.
 */
package org.boris.winrun4j;

public abstract class AbstractService {

    /**
     * Control code of a stop request from the service manager.
     */
    public static final int SERVICE_CONTROL_STOP = 1;

    /**
     * Set once a stop was requested; the service polls it and ends itself.
     */
    protected volatile boolean shutdown = false;

    /**
     * Service entry point, called by the host with the service arguments.
     */
    public abstract int serviceMain(String[] args) throws ServiceException;

    /**
     * Request from the service manager. A stop request sets the shutdown flag.
     */
    public int serviceRequest(int control) throws ServiceException {
        if (control == SERVICE_CONTROL_STOP) {
            shutdown = true;
        }
        return 0;
    }
}
