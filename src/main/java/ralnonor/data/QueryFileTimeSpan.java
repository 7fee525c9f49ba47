/*
 * Runs on a member to read its own file table. call builds one ORMLite DAO on first use, shared by
 * all instances in that JVM. It then selects every row whose lastUpdated falls in the window
 * carried by the serialized task.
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

/**
 * Task that returns a member's local file rows whose lastUpdated lies in a time window. It gives
 * an empty list when nothing matches or the query fails.
 */
public class QueryFileTimeSpan implements Callable<List<DCFile>>,
		Serializable {

	private static final long serialVersionUID = -2316093517706734811L;
	private long timeMillisLo;
	private long timeMillisHi;
	/**
	 * Stays null after a failed creation, so the next call tries again. The raw SET statement runs
	 * once, right after the DAO is made.
	 */
	private static Dao<DCFile, String> fileDao = null;

	public QueryFileTimeSpan(long timeMillisLo, long timeMillisHi) {
		super();
		this.timeMillisLo = timeMillisLo;
		this.timeMillisHi = timeMillisHi;
	}

	@Override
	public List<DCFile> call() throws Exception {
		if (fileDao == null) {
			try {
				ConnectionSource cs = RalnoNor.getInstance()
						.getConnectionSourceFiles();
				fileDao = DaoManager.<Dao<DCFile, String>, DCFile> createDao(
						cs, DCFile.class);
				fileDao.executeRawNoArgs("SET IGNORECASE TRUE");
			} catch (SQLException ex) {
				RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
				return new ArrayList<>();
			}
		}
		List<DCFile> res = new ArrayList<>();
		try {
			QueryBuilder<DCFile, String> qb = fileDao.queryBuilder();
			// Both bounds are inclusive. For example, lo = hi = 1000 matches only rows updated at
			// exactly 1000.
			qb.where().ge("lastUpdated", timeMillisLo).and()
					.le("lastUpdated", timeMillisHi);
			PreparedQuery<DCFile> pq = qb.prepare();
			res = fileDao.query(pq);
		} catch (SQLException ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return res;
	}

}
