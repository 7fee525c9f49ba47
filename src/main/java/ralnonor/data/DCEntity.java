/*
 * Holds the state, timestamp, map key and sync flag shared by stored entities, maps them to
 * database columns and serializes them for the cluster. DCChunk calls writeData and readData first
 * and then appends its own fields, so this field order must stay identical on both sides.
 */
package ralnonor.data;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.j256.ormlite.field.DatabaseField;

import java.io.IOException;
import java.util.Date;

public abstract class DCEntity implements DataSerializable {
    
    private static final long serialVersionUID = 6812003491054909781L;
    public static final int STATE_DEFAULT = 0;
    @DatabaseField
    protected int state;
    @DatabaseField
    protected long lastUpdated;
    //key of the owning map entry
    @DatabaseField(index = true)
    protected String mapKey;
    @DatabaseField(index = true)
    private boolean docuSync;

    public DCEntity() {
        state = STATE_DEFAULT;
        // New entities are stamped with the current time in milliseconds.
        lastUpdated = new Date().getTime();
        // An empty key means none has been assigned yet; getMapKey throws until setMapKey supplies
        // a non-empty one.
        mapKey = new String();
        docuSync = false;
    }

    /**
     * Copies only the state and the sync flag; the key starts empty and the timestamp is renewed.
     */
    public DCEntity(DCEntity other) {
        state = other.state;
        lastUpdated = new Date().getTime();
        mapKey = new String();
        docuSync = other.docuSync;
    }

    protected abstract String getVersion();

    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeUTF(mapKey);
        out.writeInt(state);
        out.writeLong(lastUpdated);
        out.writeBoolean(isDocuSync());
    }

    public void readData(ObjectDataInput in) throws IOException {
        mapKey = in.readUTF();
        state = in.readInt();
        lastUpdated = in.readLong();
        setDocuSync(in.readBoolean());
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getMapKey() {
        // An empty key throws NullPointerException here; a null key also throws, from length().
        if (mapKey.length() == 0)
        throw new NullPointerException("Empty map key found!");
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public boolean isDocuSync() {
        return docuSync;
    }

    public void setDocuSync(boolean docuSync) {
        this.docuSync = docuSync;
    }
}
