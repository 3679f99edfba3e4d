package com.day.fs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>FileLockHandler</code> class implements a file based locking
 * mechanism.
 */
public final class FileLockHandler implements LockHandler {

    /** logger instance */
    private static final Log log = LogFactory.getLog(FileLockHandler.class);
    
    /** the file to use for the lock */
    private final File file;

    /**
     * Create a new file lock
     * @param file the file to use for the lock
     */
    public FileLockHandler(File file) {
        this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    public void lock() {
        try {
            // While another holder's lock file exists, lock waits for it to be deleted.
            while (!file.createNewFile()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    log.debug("lock: Interrupted waiting for lock file " + file.getPath());
                }
            }
        } catch (IOException e) {
            log.warn("Problems creating lock file "
                    + file.getPath(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void unlock() {
        // The result of delete is ignored, so a file that cannot be removed goes unreported.
        file.delete();
    }
}
