/*
 * Sent by DCFileDBStore.load to each other member to read that member's local file row for key;
 * the static DAO is built on the first call with IGNORECASE and is not serialized with the task.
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

public class QueryFileKey implements Callable<DCFile>, Serializable {

	private static final long serialVersionUID = 7828062702510302958L;
	private String key;
	private static Dao<DCFile, String> fileDao = null;

	public QueryFileKey(String key) {
		super();
		this.key = key;
	}

	@Override
	public DCFile call() throws Exception {
		if (fileDao == null) {
			try {
				ConnectionSource cs = RalnoNor.getInstance()
						.getConnectionSourceFiles();
				fileDao = DaoManager.<Dao<DCFile, String>, DCFile> createDao(
						cs, DCFile.class);
				fileDao.executeRawNoArgs("SET IGNORECASE TRUE");
			} catch (SQLException ex) {
				RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
				return null;
			}
		}
		try {
			QueryBuilder<DCFile, String> qb = fileDao.queryBuilder();
			qb.where().eq("mapKey", key);
			PreparedQuery<DCFile> pq = qb.prepare();
			List<DCFile> res = fileDao.query(pq);
			// Returns the row only on a single match; zero or several rows, or an SQL error, give
			// null, which load treats as no answer.
			if (res.size() == 1) {
				return res.get(0);
			}
		} catch (SQLException ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return null;
	}

}
