package com.day.fs;

import java.io.IOException;

/**
 * Errors encountered during file system check must implement this interface to
 * be repairable by the FileSystemCheck class.
 */
public interface FileSystemError {
    
    /**
     * Repair this error.
     */
    void repair() throws IOException;
    
    /**
     * Return <code>true</code> if this error is repairable.
     */
    boolean repairable();
    
}
