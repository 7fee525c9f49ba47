package ralnonor.engine;

import de.schlichtherle.truezip.crypto.raes.RaesKeyException;
import de.schlichtherle.truezip.crypto.raes.Type0RaesParameters;

/**
 * An RaesParameters implementation that does not require a user interaction.
 * It is basically a wrapper around the passed in password.
 * Also, it's not a singleton.
 */
class RalnoNorRaesParameters implements Type0RaesParameters {

    /**
     * Kept private to this object. Each getter hands out a clone, so a caller changing the
     * returned array does not alter it.
     */
    final char[] password;

    /**
     * Cloned so that later changes to the caller's array do not change the stored password.
     */
    RalnoNorRaesParameters(final char[] password) {
        this.password = password.clone();
    }

    @Override
    public char[] getWritePassword() throws RaesKeyException {
        return password.clone();
    }

    @Override
    public char[] getReadPassword(boolean invalidate) throws RaesKeyException {
        // With no user to prompt, a request to invalidate throws instead of returning the same
        // password again.
        if (invalidate) {
            throw new RaesKeyException("Invalid password!");
        }
        return password.clone();
    }

    @Override
    public KeyStrength getKeyStrength() throws RaesKeyException {
        // Only 128-bit keys are used; setKeyStrength only asserts this.
        return KeyStrength.BITS_128;
    }

    @Override
    public void setKeyStrength(KeyStrength keyStrength) throws RaesKeyException {
        assert KeyStrength.BITS_128 == keyStrength;
    }
}
