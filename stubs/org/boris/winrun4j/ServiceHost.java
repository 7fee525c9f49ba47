/*
 * Stand-in host for the WinRun4J Windows service wrapper, which cannot be had here. It does the
 * wrapper's part: it creates the service class, runs serviceMain with the given arguments and
 * sends the stop request when a line "stop" is read from standard input.
 *
 * Usage: ServiceHost <service class> [service arguments...]
 */
package org.boris.winrun4j;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class ServiceHost {

    public static void main(String[] args) throws Exception {
        final AbstractService service = (AbstractService) Class.forName(args[0])
                .getDeclaredConstructor().newInstance();
        final String[] serviceArgs = Arrays.copyOfRange(args, 1, args.length);
        Thread serviceThread = new Thread("ServiceMain") {
            @Override
            public void run() {
                try {
                    service.serviceMain(serviceArgs);
                } catch (ServiceException ex) {
                    ex.printStackTrace();
                }
            }
        };
        serviceThread.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().equals("stop")) {
                service.serviceRequest(AbstractService.SERVICE_CONTROL_STOP);
            }
        }
    }
}
