package libs.bolts;

import bolts.Task;

/**
 * {@code Continuation} is attached to a {@link Task} in order to determine how to continue executing work after
 * a {@link Task} completes.
 * 
 * @param <TTaskResult>
 *            the type of result from task.
 * @param <TContinuationResult>
 *            the type of result from continuation.
 */
public interface Continuation<TTaskResult, TContinuationResult> {

    /**
     * Code to continue a {@code task} once it completes.
     * 
     * @param task
     *            The task from which this continuation was attached.
     * @return the result of the continuation which is set as the result of the continuation's Task.
     * @throws Exception
     *             The exception to be set as the error for this continuation's Task.
     */
    TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
