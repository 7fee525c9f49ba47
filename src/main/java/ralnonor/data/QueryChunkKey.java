/*
 * Runs on a cluster member to fetch the chunk row whose mapKey equals key, using a chunk DAO
 * created on the first call and held in a static field, which serialization skips.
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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public class QueryChunkKey implements Callable<DCChunk>, Serializable {

	private static final long serialVersionUID = -6481493148398619398L;
	private String key;
	private static Dao<DCChunk, Integer> chunkDao = null;

	public QueryChunkKey(String key) {
		super();
		this.key = key;
	}

	@Override
	public DCChunk call() throws Exception {
		if (chunkDao == null) {
			try {
				ConnectionSource cs = RalnoNor.getInstance()
						.getConnectionSourceChunks();
				chunkDao = DaoManager.createDao(cs, DCChunk.class);
			} catch (SQLException ex) {
				RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
				return null;
			}
		}

		try {
			QueryBuilder<DCChunk, Integer> qb = chunkDao.queryBuilder();
			qb.where().eq("mapKey", key);
			PreparedQuery<DCChunk> pq = qb.prepare();
			List<DCChunk> res = chunkDao.query(pq);
			// Only an exact single match counts: no row, several rows, a row with null data or an
			// SQL error all give null.
			if (res.size() == 1) {
				DCChunk chunk = res.get(0);
				// a chunk without data is treated as not found
				if (chunk.getData() == null) {
					return null;
				}
				return chunk;
			}
		} catch (SQLException ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return null;
	}

}
