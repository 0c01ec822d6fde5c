package libs.bolts;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@code AggregateException} is an exception type that represents one or more errors that occur during the
 * execution of a {@link Task}.
 */
public class AggregateException extends Exception {
    private static final long serialVersionUID = 1L;
    private Throwable[] causes;

    public AggregateException(String detailMessage, Throwable[] causes) {
        // The first cause doubles as the standard cause, so getCause() still shows one error.
        super(detailMessage, causes != null && causes.length > 0 ? causes[0] : null);
        // An empty array is stored as null, so getCauses() returns null, while getErrors() returns
        // an empty list.
        this.causes = causes != null && causes.length > 0 ? causes : null;
    }
    
    @Deprecated
    public AggregateException(List<Exception> errors) {
        // The list must be non-null.
        this("There were multiple errors.", errors.toArray(new Exception[errors.size()]));
    }

    @Deprecated
    public List<Exception> getErrors() {
        List<Exception> errors = new ArrayList<Exception>();
        if (causes == null) {
            return errors;
        }
        for (Throwable cause : causes) {
            if (cause instanceof Exception) {
                errors.add((Exception) cause);
            } else {
                // Non-Exception throwables such as Errors are wrapped so the list keeps one entry
                // per cause.
                errors.add(new Exception(cause));
            }
        }

        return errors;
    }

    /**
     * Returns the list of {@code Throwable}s that caused this exception to be thrown.
     *
     * @return the causes of this exception
     */
    public Throwable[] getCauses() {
        return causes;
    }
}
