/*
 * Persists DCFile values for a Hazelcast map in an ORMLite table keyed by the mapKey column, and
 * reads them back by a newest-wins rule across the cluster. store inserts or updates the row,
 * records its lastUpdated in persistanceMap, then measures the database folder and, when the limit
 * is exceeded, evicts up to two rows and their chunks. load sends QueryFileKey to every other
 * member through the executor named loadservice, keeps the answer with the highest lastUpdated and
 * compares it with the local row. The file DAO and chunk store are static and shared by all
 * instances; store, deleteLocal and loadLocal lock on fileDao around their DAO calls.
 */
package ralnonor.data;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.MapStore;
import com.hazelcast.core.Member;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import ralnonor.RalnoNor;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.lang.mutable.MutableLong;

public class DCFileDBStore implements MapStore<String, DCFile> {

	public final static int MAX_FILES_ESTIMATOR = 100;

	/**
	 * Shared by all instances and rewritten by each store; on the local server a warning goes out
	 * only when it turns from false to true.
	 */
	public static boolean spaceLimitExceeded = false;
	private ConnectionSource cs;
	private static Dao<DCFile, String> fileDao = null;
	private static DCChunkDBStore chunkDb = null;
	/**
	 * Holds, per key, the lastUpdated of the value most recently written by store.
	 */
	private ConcurrentMaxHashMap<String, Long> persistanceMap;
	private HazelcastInstance hi;

	public ConcurrentMaxHashMap<String, Long> getPersistanceMap() {
		return persistanceMap;
	}

	public DCFileDBStore() {
		super();
		try {
			// If the DAO cannot be set up the error is only logged and persistanceMap stays null.
			initDao();
			persistanceMap = new ConcurrentMaxHashMap<>(512);
		} catch (SQLException ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
	}

	private void initDao() throws SQLException {
		// Only the first instance in the process creates the DAO and the table, and cs is assigned
		// only in that case.
		if (fileDao == null) {
			cs = RalnoNor.getInstance().getConnectionSourceFiles();
			fileDao = DaoManager.<Dao<DCFile, String>, DCFile> createDao(cs,
					DCFile.class);
			fileDao.executeRawNoArgs("SET IGNORECASE TRUE");
			TableUtils.createTableIfNotExists(cs, DCFile.class);
		}
		if (chunkDb == null) {
			chunkDb = new DCChunkDBStore();
		}
	}

	@Override
	public synchronized void store(String key, DCFile value) {
		try {
			// Finds the existing row by mapKey; copying its generated id makes update overwrite
			// that row, otherwise create inserts a new one.
			DCFile file = loadLocal(key);
			synchronized (fileDao) {
				if (file != null) {
					value.setDatabaseId(file.getDatabaseId());
					fileDao.update(value);
				} else {
					fileDao.create(value);
				}
				persistanceMap.put(key, value.getLastUpdated());
			}
			if (RalnoNor.getInstance().isLocalServer()) {
				boolean prevFlag = spaceLimitExceeded;
				// Assigns and tests at once: the static flag is refreshed on every store, and its
				// earlier value decides whether the warning is new.
				if (spaceLimitExceeded = isSpaceLimitExceeded()) {
					// delete some local chunks if space limit is exceeded
					releaseData(true);
					if (!prevFlag) {
						RalnoNor.getInstance().notifyWarningThreadSafe(
								"RalnoNor storage", "Space limit reached!");
					}
				}
			} else {
				if (spaceLimitExceeded = isSpaceLimitExceeded()) {
					releaseData(true);
				}
			}
		} catch (Exception ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
	}

	public void storeAll(Map<String, DCFile> map) {
		Set<Map.Entry<String, DCFile>> set = map.entrySet();
		for (Map.Entry<String, DCFile> next : set) {
			this.store(next.getKey(), next.getValue());
		}
	}

	public boolean deleteLocal(String key) {
		try {
			synchronized (fileDao) {
				DeleteBuilder<DCFile, String> builder = fileDao.deleteBuilder();
				builder.where().eq("mapKey", key);
				// Removes every row with this mapKey and reports true when at least one went; an
				// error gives false.
				return builder.delete() != 0;
			}
		} catch (Exception ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return false;
	}

	@Override
	public void delete(String key) {
		try {
			this.deleteLocal(key);
		} catch (Exception ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
	}

	public void deleteAll(Collection<String> keys) {
		for (String next : keys) {
			this.delete(next);
		}
	}

	private DCFile loadLocal(String key) {
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("mapKey", key);
			synchronized (fileDao) {
				List<DCFile> results = fileDao.queryForFieldValuesArgs(params);
				// When several rows share the key the first one returned is used; no row or an
				// error gives null.
				if (results.size() > 0) {
					return results.get(0);
				}
			}
		} catch (Exception ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return null;
	}

	@Override
	public DCFile load(String key) {
		try {
			DCFile loaded = null;
			if (hi != null) {
				Set<Member> servers = new HashSet<>(hi.getCluster().getMembers());
				servers.remove(hi.getCluster().getLocalMember());
				// With hi unset or no other members, only the local row is consulted.
				if (servers.size() > 0) {
					IExecutorService es = hi.getExecutorService("loadservice");
					Map<Member, Future<DCFile>> task = es.submitToMembers(
							new QueryFileKey(key), servers);
					for (Future<DCFile> future : task.values()) {
						// A member that fails or is slow to answer is passed over.
						DCFile next = null;
						try {
							// Members are waited on one after another, up to 10 seconds each, so
							// three slow members can hold load for about 30 seconds.
							next = future.get(10, TimeUnit.SECONDS);
						} catch (Exception ex) {
							RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
						}
						if (next != null
								&& (loaded == null || next.getLastUpdated() > loaded
										.getLastUpdated())) {
							loaded = next;
						}
					}
				}
			}
			DCFile localLoaded = loadLocal(key);
			if (loaded == null) {
				return localLoaded;
			} else {
				// Ties go to the remote copy. Example: remote answers at lastUpdated 100 and 120
				// keep 120; a local row at 150 then wins, one at 120 loses.
				if (localLoaded == null
						|| localLoaded.getLastUpdated() <= loaded
								.getLastUpdated()) {
					return loaded;
				} else {
					return localLoaded;
				}
			}
		} catch (Exception ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		return null;
	}

	public Map<String, DCFile> loadAll(Collection<String> keys) {
		HashMap<String, DCFile> map = new HashMap<>(keys.size());
		for (String next : keys) {
			map.put(next, this.load(next));
		}
		return map;
	}

	/**
	 * An empty set means Hazelcast preloads nothing, and entries arrive on demand through load.
	 */
	@Override
	public Set<String> loadAllKeys() {
		return new HashSet<>();
	}

	private long getFolderSize(File directory) throws IOException {
		final MutableLong size = new MutableLong();
		Files.walkFileTree(directory.toPath(), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file,
					BasicFileAttributes attrs) throws IOException {
				// Only regular files visited are counted; an IOException from an unreadable entry
				// stops the walk and reaches the caller.
				size.add(attrs.size());
				return FileVisitResult.CONTINUE;
			}
		});
		return size.longValue();
	}

	private boolean isSpaceLimitExceeded() {
		double maxSizePercent = RalnoNor.getInstance().getMaxSizePercent();
		String localPath = RalnoNor.getInstance().getDBPath();
		long totalFree = new File(localPath).getFreeSpace();
		double sumStored = 0;
		try {
			sumStored = getFolderSize(new File(localPath));
		} catch (IOException ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
		// Compares stored bytes with free space, not disk size: 2 GB stored and 8 GB free give 25
		// percent, above a limit of 20. If the walk fails sumStored stays 0 and the result is
		// false; zero free space with data stored gives Infinity and true.
		double usedSpacePercent = (sumStored / totalFree) * 100.0;
		return usedSpacePercent > maxSizePercent;
	}

	/**
	 * Release ralnonor files from hard drive that are not deleted, not
	 * destroyed and not marked for docusync
	 *
	 * @param ascending
	 *            set to true to get lowest state and oldest first
	 */
	private void releaseData(boolean ascending) {
		try {
			QueryBuilder<DCFile, String> qb = fileDao.queryBuilder();
			// At most two rows are freed per call. With ascending=true, the lowest state and the
			// oldest lastUpdated come first. Deleted, destroyed and docuSync rows are never
			// chosen.
			qb.limit(2L).orderBy("state", ascending)
					.orderBy("lastUpdated", ascending).where()
					.ne("state", Integer.toString(DCFile.STATE_DELETED)).and()
					.ne("state", Integer.toString(DCFile.STATE_DESTROYED))
					.and().eq("docuSync", Boolean.toString(false));
			PreparedQuery<DCFile> pq = qb.prepare();
			List<DCFile> res = fileDao.query(pq);
			// Each chosen row is removed by mapKey, then chunkDb.deleteLocal is called for keys
			// built from chunkId and indexes 0 to chunks-1; DCFile copies share chunkId, so those
			// keys are the same for every row using it.
			for (DCFile next : res) {
				// component related local deletion of file and chunk
				this.deleteLocal(next.getMapKey());
				for (int i = 0; i < next.getChunks(); ++i) {
					chunkDb.deleteLocal(new DCChunkKey(next.getChunkId(), i)
							.toString());
				}
			}
		} catch (Exception ex) {
			RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
		}
	}

	public HazelcastInstance getHi() {
		return hi;
	}

	/**
	 * Must be set before load can query other members.
	 */
	public void setHi(HazelcastInstance hi) {
		this.hi = hi;
	}

}
