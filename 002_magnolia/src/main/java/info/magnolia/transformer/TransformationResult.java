package info.magnolia.transformer;

import java.util.List;

/**
 * The result of a transformation: the value, possibly partial or null, and the problems met.
 */
public class TransformationResult<T> {

    private final T value;
    private final List<Problem> problems;

    public TransformationResult(T value, List<Problem> problems) {
        this.value = value;
        this.problems = problems;
    }

    public T get() {
        return value;
    }

    public List<Problem> getProblems() {
        return problems;
    }

    /**
     * One problem met during a transformation; the exception may be null.
     */
    public static class Problem {

        private final String message;
        private final Exception exception;

        public Problem(String message, Exception exception) {
            this.message = message;
            this.exception = exception;
        }

        public String getMessage() {
            return message;
        }

        public Exception getException() {
            return exception;
        }
    }
}
