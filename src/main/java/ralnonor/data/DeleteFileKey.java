/*
 * Runs on a cluster member to delete every file row whose mapKey equals key and return how many
 * went, or null when the DAO cannot be built or the delete throws.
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

public class DeleteFileKey implements Callable<Integer>, Serializable {

	private static final long serialVersionUID = -5843201987603407850L;
	private String key;
	/**
	 * Static and so not serialized with the task; built on the first call in each process, with
	 * the same IGNORECASE setting DCFileDBStore applies.
	 */
	private static Dao<DCFile, String> fileDao = null;

	public DeleteFileKey(String key) {
		super();
		this.key = key;
	}

	@Override
	public Integer call() throws Exception {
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
			DeleteBuilder<DCFile, String> builder = fileDao.deleteBuilder();
			builder.where().eq("mapKey", key);
			return builder.delete();
		} catch (SQLException ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return null;
	}

}
