/*
 * Identifies a chunk by file id and index, using custom Java serialization that writes the two
 * fields directly, with equality and hashing over both.
 */
package ralnonor.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

public class DCChunkKey implements Serializable {
    private String fileId;
    private int chunkIndex;
    
    public DCChunkKey(String fileId, int chunkIndex) {
        this.fileId = fileId;
        this.chunkIndex = chunkIndex;
    }

    /**
     * @return the fileId
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * @return the chunkIndex
     */
    public int getChunkIndex() {
        return chunkIndex;
    }
    
    /**
     * Must read the fields in the same order writeObject writes them. A null fileId cannot be
     * serialized, because writeUTF rejects null.
     */
    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        fileId = in.readUTF();
        chunkIndex = in.readInt();
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.writeUTF(fileId);
        out.writeInt(chunkIndex);
    }

    @Override
    public int hashCode() {
        // With a null fileId and index 1: 61*7+0 = 427, then 427+61*427+1 = 26475.
        int hash = 7;
        hash = 61 * hash + Objects.hashCode(this.fileId);
        hash += 61 * hash + this.chunkIndex;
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
        final DCChunkKey other = (DCChunkKey) obj;
        if (!Objects.equals(this.fileId, other.fileId)) {
            return false;
        }
        if (chunkIndex != other.chunkIndex) return false;
        return true;
    }

    @Override
    public String toString() {
        // For example, file abc with index 3 prints abc-3.
        return fileId + "-" + chunkIndex;
    }
}
