package ralnonor.data;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Task the client's watchdog sends to the other members. A member that runs it answers true.
 */
public class QueryPing implements Callable<Boolean>, Serializable {

	private static final long serialVersionUID = 2871064406537932741L;

	@Override
	public Boolean call() throws Exception {
		return true;
	}

}
