/*
 * Runs on a cluster member to list chunk rows whose lastUpdated lies between the two bounds, which
 * are the only state serialized with the task; the static DAO is built on the first call.
 */
package ralnonor.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import ralnonor.RalnoNor;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public class QueryChunkTimeSpan implements Callable<List<DCChunk>>,
		Serializable {

	private static final long serialVersionUID = 8609472242893770136L;
	private long timeMillisLo;
	private long timeMillisHi;
	private static Dao<DCChunk, Integer> chunkDao = null;

	public QueryChunkTimeSpan(long timeMillisLo, long timeMillisHi) {
		super();
		this.timeMillisLo = timeMillisLo;
		this.timeMillisHi = timeMillisHi;
	}

	@Override
	public List<DCChunk> call() throws Exception {
		if (chunkDao == null) {
			try {
				ConnectionSource cs = RalnoNor.getInstance()
						.getConnectionSourceChunks();
				chunkDao = DaoManager.createDao(cs, DCChunk.class);
			} catch (SQLException ex) {
				RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
				return new ArrayList<>();
			}
		}
		// A failed query leaves this empty list as the result rather than null.
		List<DCChunk> res = new ArrayList<>();
		try {
			QueryBuilder<DCChunk, Integer> qb = chunkDao.queryBuilder();
			// Both bounds are inclusive: lo 1000 and hi 2000 match rows at 1000 and at 2000, and
			// lo above hi matches nothing.
			qb.where().ge("lastUpdated", Long.toString(timeMillisLo)).and()
					.le("lastUpdated", Long.toString(timeMillisHi));
			PreparedQuery<DCChunk> pq = qb.prepare();
			res = chunkDao.query(pq);
		} catch (SQLException ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return res;
	}

}
