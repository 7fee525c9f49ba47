/*
 * Stand-in for the WinRun4J Windows service wrapper's ServiceException, which no reachable
 * registry serves.
 */
package org.boris.winrun4j;

public class ServiceException extends Exception {
}
