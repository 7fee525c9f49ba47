/*
 * A TrueZIP ZIP.RAES driver that hands every archive the same password parameters, built once from
 * the constructor's password, so the key manager is never asked for a password.
 */
package ralnonor.engine;

import de.schlichtherle.truezip.crypto.raes.RaesParameters;
import de.schlichtherle.truezip.fs.FsController;
import de.schlichtherle.truezip.fs.FsModel;
import de.schlichtherle.truezip.fs.archive.zip.raes.SafeZipRaesDriver;
import de.schlichtherle.truezip.key.sl.KeyManagerLocator;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

class RalnoNorZipRaesDriver extends SafeZipRaesDriver {

    final RaesParameters param;

    RalnoNorZipRaesDriver(char[] password) {
        super(IOPoolLocator.SINGLETON, KeyManagerLocator.SINGLETON);
        param = new RalnoNorRaesParameters(password);
    }

    @Override
    protected RaesParameters raesParameters(FsModel model) {
        return param;
    }

    /**
     * Returns the controller unchanged, skipping the superclass decoration.
     */
    @Override
    public <M extends FsModel> FsController<M> decorate(FsController<M> controller) {
        return controller;
    }
}
