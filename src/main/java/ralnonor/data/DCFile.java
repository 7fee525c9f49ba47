/*
 * Describes one stored file revision as an ORMLite row in table docucastfiles and as a Hazelcast
 * DataSerializable value. Identity rests on fileId alone: equals and hashCode compare only it. The
 * default constructor draws a random fileId and reuses it as chunkId, while the copy constructor
 * draws a fresh fileId but keeps chunkId, so a copy is a distinct entry that points at the same
 * chunks. writeData and readData must handle the fields in the same order, after the inherited
 * part, and the inherited state field drives isHead, setHead and the prefix that toString prints.
 */
package ralnonor.data;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

@DatabaseTable(tableName = "docucastfiles")
public class DCFile extends DCEntity implements DataSerializable {

	private static final String VERSION = "1.0";

	private static final long serialVersionUID = 1276932652670326514L;

	/**
	 * Bytes per megabyte for toString, so a fileSize of 5242880 prints as 5.000 MB.
	 */
	private final static double MB = 1048576;

	/**
	 * Values for the inherited state field; setHead only switches between STATE_HEAD and the
	 * inherited STATE_DEFAULT.
	 */
	final public static int STATE_HEAD = 1;
	final public static int STATE_DELETED = -1;
	final public static int STATE_DESTROYED = -2;

	/**
	 * Generated on insert; DCFileDBStore.store copies it from the existing row so that update
	 * overwrites that row.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String version;

	@DatabaseField(index = true)
	private String fileId;

	@DatabaseField(index = true)
	private String chunkId;

	@DatabaseField
	// this is not used as query key, thus not indexed
	private String userId;

	@DatabaseField
	private String revisionKey;

	@DatabaseField
	// revision number
	private int revisionNo;

	@DatabaseField(index = true)
	private String sourcePath;

	@DatabaseField
	private int chunks;

	@DatabaseField
	private long timeStamp;

	@DatabaseField
	private long fileSize;

	@DatabaseField
	private long storedFileSize;

	@DatabaseField
	private String md5;

	@DatabaseField
	private String comment;

	/**
	 * A new file starts as HEAD with one chunk, timestamp zero, empty strings instead of null, and
	 * a chunkId equal to its fresh fileId.
	 */
	public DCFile() {
		super();
		this.version = VERSION;
		this.fileId = UUID.randomUUID().toString();
		this.chunkId = this.fileId;
		this.revisionKey = new String();
		this.timeStamp = 0;
		this.userId = new String();
		this.sourcePath = new String();
		this.md5 = new String();
		this.comment = new String();
		this.state = STATE_HEAD;
		this.chunks = 1;
	}

	public DCFile(final DCFile toClone) {
		super(toClone);
		this.version = toClone.version;
		// A new random fileId makes the copy unequal to its source, while chunkId is kept so both
		// point at the same chunks; the database id is not copied and stays zero.
		this.fileId = UUID.randomUUID().toString();
		this.chunkId = toClone.chunkId;
		this.sourcePath = toClone.sourcePath;
		this.revisionKey = toClone.revisionKey;
		this.revisionNo = toClone.revisionNo;
		this.chunks = toClone.chunks;
		this.userId = toClone.userId;
		this.timeStamp = toClone.timeStamp;
		this.fileSize = toClone.fileSize;
		this.storedFileSize = toClone.storedFileSize;
		this.md5 = toClone.md5;
		this.comment = toClone.comment;
	}

	@Override
	public void writeData(ObjectDataOutput d) throws IOException {
		// The inherited fields come first, and readData must read every field back in this same
		// order and type.
		super.writeData(d);
		d.writeUTF(this.version);
		d.writeUTF(this.fileId);
		d.writeUTF(this.chunkId);
		d.writeUTF(this.sourcePath);
		d.writeUTF(this.revisionKey);
		d.writeInt(this.revisionNo);
		d.writeInt(this.chunks);
		d.writeUTF(this.userId);
		d.writeLong(this.timeStamp);
		d.writeLong(this.fileSize);
		d.writeLong(this.storedFileSize);
		d.writeUTF(this.md5);
		d.writeUTF(this.comment);
	}

	@Override
	public void readData(ObjectDataInput di) throws IOException {
		// After the inherited fields, the version string is read and dropped, so a deserialized
		// object keeps the VERSION its no-arg constructor set.
		super.readData(di);
		// for future use
		di.readUTF();
		this.fileId = di.readUTF();
		this.chunkId = di.readUTF();
		this.sourcePath = di.readUTF();
		this.revisionKey = di.readUTF();
		this.revisionNo = di.readInt();
		this.chunks = di.readInt();
		this.userId = di.readUTF();
		this.timeStamp = di.readLong();
		this.fileSize = di.readLong();
		this.storedFileSize = di.readLong();
		this.md5 = di.readUTF();
		this.comment = di.readUTF();
	}

	public String getSourcePath() {
		return this.sourcePath;
	}

	public void setSourcePath(String path) {
		this.sourcePath = path;
	}

	protected int getDatabaseId() {
		return this.id;
	}

	public String getRevisionKey() {
		return this.revisionKey;
	}

	public void setRevisionKey(final String revisionKey) {
		this.revisionKey = revisionKey;
	}

	public int getChunks() {
		return this.chunks;
	}

	public void setChunks(int chunks) {
		this.chunks = chunks;
	}

	public long getFileTimeStamp() {
		return this.timeStamp;
	}

	public void setFileTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Changing fileId changes equals and hashCode, so an object held in a hash-based collection
	 * must be taken out before this call and put back after.
	 */
	public void generateNewFileId() {
		this.fileId = UUID.randomUUID().toString();
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// Example layout: the date, then Rev. with the number padded to width three with a sign
		// space (7 gives "  7"), the path, the size in MB with three decimals, the MD5, and the
		// comment after " - " only when it is not empty.
		String text = DateFormat.getInstance().format(new Date(this.timeStamp))
				+ ", Rev. "
				+ String.format("% 3d", this.revisionNo)
				+ ": "
				+ this.sourcePath
				+ " ("
				+ String.format("%.3f", (this.fileSize / MB))
				+ " MB, MD5: " + this.md5 + ")"
				+ ((this.comment.length() > 0) ? " - " + this.comment : "");

		// The prefix shows the state: HEAD, XXXX for deleted, **** for destroyed, ---- for any
		// other value.
		if (this.state == STATE_HEAD) {
			return "HEAD " + text;
		} else if (this.state == STATE_DELETED) {
			return "XXXX " + text;
		} else if (this.state == STATE_DESTROYED) {
			return "**** " + text;
		} else {
			return "---- " + text;
		}
	}

	@Override
	public int hashCode() {
		// Only fileId feeds the hash, matching equals: 97 * 7 + fileId.hashCode(), or 679 when
		// fileId is null.
		int hash = 7;
		hash = 97 * hash + Objects.hashCode(this.fileId);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DCFile other = (DCFile) obj;
		if (!Objects.equals(this.fileId, other.fileId)) {
			return false;
		}
		return true;
	}

	protected void setDatabaseId(int id) {
		this.id = id;
	}

	public boolean isHead() {
		return this.state == STATE_HEAD;
	}

	/**
	 * false sets STATE_DEFAULT whatever the current state, so a deleted or destroyed file becomes
	 * default too.
	 */
	public void setHead(boolean head) {
		if (head) {
			this.state = STATE_HEAD;
		} else {
			this.state = STATE_DEFAULT;
		}
	}

	public String getFileId() {
		return fileId;
	}

	public String getChunkId() {
		return chunkId;
	}

	public void setChunkId(String chunkId) {
		this.chunkId = chunkId;
	}

	public int getRevisionNo() {
		return revisionNo;
	}

	public void setRevisionNo(int revisionNo) {
		this.revisionNo = revisionNo;
	}


	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getStoredFileSize() {
		return storedFileSize;
	}

	public void setStoredFileSize(long storedFileSize) {
		this.storedFileSize = storedFileSize;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	protected String getVersion() {
		return version;
	}

	protected void setVersion(String version) {
		this.version = version;
	}

}
