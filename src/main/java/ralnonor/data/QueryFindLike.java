/*
 * Runs on a member to search its own file table. call builds one ORMLite DAO on first use, shared
 * by all instances of this class in that JVM and separate from QueryFileTimeSpan's. It then builds
 * a WHERE clause: user id AND inclusive time window, plus an optional path pattern and state
 * exclusions. It returns at most limit rows.
 */
package ralnonor.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import ralnonor.RalnoNor;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

/**
 * Task that searches a member's local file rows of one user for a part of the source path ('*'
 * means all) within a time window, returning at most limit rows. hideDeleted leaves out deleted
 * and destroyed entries. It gives an empty list when nothing matches or the query fails.
 */
public class QueryFindLike implements Callable<List<DCFile>>, Serializable {

	private static final long serialVersionUID = -7351650930415862212L;
	private String name;
	private String userId;
	private long timeMillisLo;
	private long timeMillisHi;
	private long limit;
	private boolean hideDeleted;
	/**
	 * Stays null after a failed creation, so the next call tries again.
	 */
	private static Dao<DCFile, String> fileDao = null;

	public QueryFindLike(String name, String userId, long timeMillisLo,
			long timeMillisHi, long limit, boolean hideDeleted) {
		super();
		this.name = name;
		this.userId = userId;
		this.timeMillisLo = timeMillisLo;
		this.timeMillisHi = timeMillisHi;
		this.limit = limit;
		this.hideDeleted = hideDeleted;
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
			// The limit caps the rows to the first ones the database returns. No ordering is set.
			qb.limit(limit);
			Where<DCFile, String> where = qb.where();
			where.eq("userId", new SelectArg(userId)).and()
					.ge("lastUpdated", new SelectArg(timeMillisLo)).and()
					.le("lastUpdated", new SelectArg(timeMillisHi));
			// name must not be null. With "like-", the pattern "%like-%" matches
			// "/home/u/like-a.txt", the part being found anywhere in the path. A '%' or '_' inside
			// name acts as a LIKE wildcard.
			if (!name.equals("*")) {
				where.and().like("sourcePath", new SelectArg("%" + name + "%"));
			}
			// Both states are excluded through two ANDed not-equal conditions.
			if (hideDeleted) {
				where.and().ne("state", new SelectArg(DCFile.STATE_DELETED))
						.and().ne("state", new SelectArg(DCFile.STATE_DESTROYED));
			}
			PreparedQuery<DCFile> pq = qb.prepare();
			res = fileDao.query(pq);
		} catch (SQLException ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return res;
	}

}
