/*
 * Represents a chunk, identified by chunkId and index, as a database row that records where the
 * chunk lives, plus an in-memory byte buffer. The buffer is written to, and read from, an entry
 * inside an uncompressed archive under the database folder. Cluster serialization sends the
 * metadata followed by the raw bytes, and loads the bytes from disk first when the buffer is
 * empty. dump writes the buffer out, getData lazily reads it back through pickUp, destroy removes
 * the entry and drops the buffer, and selfCheck reports whether the entry exists. Every disk path
 * is first checked by isWithinDBPath, which refuses names that resolve outside their enclosing
 * folder.
 */
package ralnonor.data;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.fs.FsOutputOption;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;
import de.schlichtherle.truezip.util.BitField;

import ralnonor.RalnoNor;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.logging.Level;

@DatabaseTable(tableName = "docucastchunks")
public class DCChunk extends DCEntity implements DataSerializable {

  private static final String VERSION = "1.0";
  private static final long serialVersionUID = -42797562713195460L;

  /**
   * The database generates this on create. DCChunkDBStore copies it from an existing row before an
   * update, so the same row is overwritten.
   */
  @DatabaseField(generatedId = true)
  private int id;
  @DatabaseField()
  private String version = VERSION;
  /**
   * Indexed because rows are counted by chunkId.
   */
  @DatabaseField(index = true)
  private String chunkId;
  @DatabaseField()
  private int index;
  /**
   * Byte count of the chunk; readData and pickUp allocate exactly this many bytes.
   */
  @DatabaseField()
  private int size;
  /**
   * Folder name under the database path that serves as the archive holding this chunk's entry.
   */
  @DatabaseField()
  private String archive;
  /**
   * Not a database column; it is null while the bytes live only on disk.
   */
  private byte[] data;

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeData(ObjectDataOutput out) throws IOException {
    // The field order must match readData exactly: base fields, version, chunkId, index, archive,
    // size, then the bytes with no length prefix.
    super.writeData(out);
    out.writeUTF(getVersion());
    out.writeUTF(getChunkId());
    out.writeInt(getIndex());
    out.writeUTF(getArchive());
    out.writeInt(getSize());
    // getData may load the bytes from disk here. The reader expects exactly size bytes after the
    // size field.
    out.write(getData());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readData(ObjectDataInput in) throws IOException {
    super.readData(in);
    setVersion(in.readUTF());
    setChunkId(in.readUTF());
    setIndex(in.readInt());
    setArchive(in.readUTF());
    setSize(in.readInt());
    // Because readData allocates size bytes and fills them, a received chunk always carries its
    // data in memory.
    data = new byte[getSize()];
    in.readFully(data);
  }

  /**
   * Returns false without touching the disk when nothing is loaded.
   */
  public boolean dumpMemory() {
    if (data != null)
      return dump(data);
    else return false;
  }

  private boolean dump(byte[] data) {
    return dump(data, 0, data.length);
  }

  private boolean dump(byte[] data, int off, int len) {
    // Refuses to write when the archive or entry name would escape the database folder.
    if (!isWithinDBPath()) {
      RalnoNor.getInstance().getLog().log(Level.SEVERE, "Chunk location outside of the database folder: {0}", getChunkName());
      return false;
    }
    // Paths ending in dcca are treated as JAR-format archives, so the entry is created inside the
    // archive rather than as a plain file.
    TFile archive = new TFile(getArchivePath(),
            new TArchiveDetector("dcca",// the archive file extension
                    new JarDriver(IOPoolLocator.SINGLETON)));
    // The entry name is chunkId.index; for example, chunk ab with index 3 becomes ab.3.
    TFile entry = new TFile(archive, getChunkName());

    try {
      // Use try-with-resource to automatically close resources on end
      // or exceptions (i.e. "implicit finally" clause).
      try (final TConfig config = TConfig.push()) {
        final BitField<FsOutputOption> o
                = config.getOutputPreferences().set(FsOutputOption.STORE, true)
                .set(FsOutputOption.COMPRESS, false); //store entries uncompressed
        config.setOutputPreferences(o);
        // Creates the archive itself the first time an entry is written into it.
        if (!Files.exists(Paths.get(this.getArchivePath())))
          archive.mkdir(true); //create archive here...
        // false means an existing entry is overwritten rather than appended to.
        try (TFileOutputStream fos = new TFileOutputStream(entry, false)) {
          fos.write(data, off, len);
          fos.flush();
        }
      }
      // Reached only when the write and the close both succeeded; any failure is logged and
      // reported as false.
      return true;
    } catch (Exception ex) {
      RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
    }
    return false;
  }

  private byte[] pickUp() {
    TFile entry = new TFile(getArchivePath(), getChunkName(),
            new TArchiveDetector("dcca",// the archive file extension
                    new JarDriver(IOPoolLocator.SINGLETON)));
    try {
      if (!isWithinDBPath() || !entry.exists()) return null;
      try (TFileInputStream fis = new TFileInputStream(entry)) {
        // readFully throws if the entry holds fewer than size bytes; that exception is caught
        // below and yields null.
        byte[] temp = new byte[size];
        new DataInputStream(fis).readFully(temp, 0, size);
        return temp;
      }
    } catch (Exception ex) {
      RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
    }
    return null;
  }

  private String getArchivePath() {
    // For example, database path /db and archive a.dcca give /db/a.dcca/ with a trailing
    // separator.
    return RalnoNor.getInstance().getDBPath() + File.separator + getArchive() + File.separator;
  }

  private String getChunkName() {
    return chunkId + "." + index;
  }

  /**
   * Returns true only when the archive folder lies strictly below the database folder and the
   * entry lies strictly below the archive folder. An archive named .. or an empty archive name
   * fails the first test. A chunkId of ../x resolves beside the archive folder and fails the
   * second. Malformed paths count as outside.
   */
  private boolean isWithinDBPath() {
    try {
      Path base = Paths.get(RalnoNor.getInstance().getDBPath() + File.separator).toAbsolutePath().normalize();
      Path archiveDir = Paths.get(getArchivePath()).toAbsolutePath().normalize();
      Path chunk = archiveDir.resolve(getChunkName()).normalize();
      return archiveDir.startsWith(base) && !archiveDir.equals(base)
              && chunk.startsWith(archiveDir) && !chunk.equals(archiveDir);
    } catch (InvalidPathException ex) {
      return false;
    }
  }

  /**
   * Returns the entry so the caller can queue its archive for unmounting. If removal throws, the
   * buffer is kept and the error is only logged.
   */
  public TFile destroy() {
    TFile entry = new TFile(getArchivePath(), getChunkName(),
            new TArchiveDetector("dcca",// the archive file extension
                    new JarDriver(IOPoolLocator.SINGLETON)));
    try {
      if (isWithinDBPath() && entry.exists()) entry.rm_r();
      clearMemory();
    } catch (Exception ex) {
      RalnoNor.getInstance().getLog().log(Level.SEVERE, null, ex);
    }
    return entry;
  }

  public void clearMemory() {
    data = null;
  }

  /**
   * @return the chunkId
   */
  public String getChunkId() {
    return chunkId;
  }

  /**
   * @param chunkId the chunkId to set
   */
  public void setChunkId(String chunkId) {
    this.chunkId = chunkId;
  }

  /**
   * @return the version
   */
  @Override
  protected String getVersion() {
    return version;
  }

  /**
   * @param version the version to set
   */
  protected void setVersion(String version) {
    this.version = version;
  }

  /**
   * @return the data
   */
  public byte[] getData() {
    if (data != null)
      return data;
    // Caches the loaded bytes. A failed load leaves data null, so the next call tries the disk
    // again.
    return data = pickUp();
  }

  /**
   * @param data     the data to set
   * @param dataSize the real chunk size
   */
  public void copyFrom(byte[] data, int dataSize) {
      // Copies only the first dataSize bytes, so a larger buffer can be passed in. The size field
      // is not changed here.
      this.data = new byte[dataSize];
      System.arraycopy(data, 0, this.data, 0, dataSize);
  }

  /**
   * @return the index
   */
  public int getIndex() {
    return index;
  }

  /**
   * @param index the index to set
   */
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * @return the size
   */
  public int getSize() {
    return size;
  }

  /**
   * @param size the size to set
   */
  public void setSize(int size) {
    this.size = size;
  }

  public int getDatabaseId() {
    return id;
  }

  public String getArchive() {
    return archive;
  }

  public void setArchive(String archive) {
    this.archive = archive;
  }

  /**
   * @return hash code of chunkId && index
   */
  @Override
  public int hashCode() {
    int hash = 5;                       //not only chunkId is unique.
    // Only chunkId and index feed the hash, matching equals. With a null chunkId and index 2:
    // 71*5+0 = 355, then 355+71*355+2 = 25562.
    hash = 71 * hash + Objects.hashCode(this.chunkId);
    hash += 71 * hash + this.index;
    return hash;
  }

  /**
   * @param obj another DCChunk
   * @return true if both chunkId && index are equal
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    // Database id, archive and data are ignored, so two chunks with the same chunkId and index are
    // equal however they were loaded.
    final DCChunk other = (DCChunk) obj;
    if (!Objects.equals(this.chunkId, other.chunkId)) {
      return false;
    }
    if (this.index != other.index)
    {
      return false;
    }
    return true;
  }

  public void setDatabaseId(int id) {
    this.id = id;
  }

  /**
   * Package-private check the store uses to skip rows whose entry is missing or whose names escape
   * the database folder.
   */
  boolean selfCheck() {
    TFile entry = new TFile(getArchivePath(), getChunkName(),
            new TArchiveDetector("dcca",// the archive file extension
                    new JarDriver(IOPoolLocator.SINGLETON)));
    return isWithinDBPath() && entry.exists();
  }
}
