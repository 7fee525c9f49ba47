package ralnonor.data;

import java.io.Serializable;

/**
 * Map key of a file's head entry: the user id and the stored path.
 */
public class DCFileKey implements Serializable {
    private String userId;
    private String path;

    public DCFileKey(String userId, String path) {
        this.userId = userId;
        this.path = path;
    }

    @Override
    public String toString() {
        return userId + "-" + path;
    }
}
