package info.magnolia.jcr;

import javax.jcr.RepositoryException;

/**
 * Unchecked wrapper of a {@link RepositoryException}.
 */
public class RuntimeRepositoryException extends RuntimeException {

    public RuntimeRepositoryException(RepositoryException cause) {
        super(cause);
    }
}
