/*
 * Runs on a cluster member to delete every chunk row whose mapKey equals key, returning the count
 * deleted, or null when the DAO cannot be created or the delete fails.
 */
package ralnonor.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import ralnonor.RalnoNor;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public class DeleteChunkKey implements Callable<Integer>, Serializable {

	private static final long serialVersionUID = 3489833445932474622L;
	private String key;
	/**
	 * Static, so it is not serialized with the task; it is created on the first call in each
	 * process and then reused.
	 */
	private static Dao<DCChunk, Integer> chunkDao = null;

	public DeleteChunkKey(String key) {
		super();
		this.key = key;
	}

	@Override
	public Integer call() throws Exception {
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
			DeleteBuilder<DCChunk, Integer> builder = chunkDao.deleteBuilder();
			builder.where().eq("mapKey", key);
			return builder.delete();
		} catch (SQLException ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return null;
	}

}
