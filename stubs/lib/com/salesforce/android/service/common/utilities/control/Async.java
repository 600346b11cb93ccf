// Stand-in for the Salesforce service-common library (not served by the registries here): the
// outcome of an operation, a result or an error, handed to the handlers added for it; handlers
// added after the outcome run at once.
package com.salesforce.android.service.common.utilities.control;

import java.util.ArrayList;
import java.util.List;

public class Async<T> {

    public interface ResultHandler<T> {
        void handleResult(Async<?> operation, T result);
    }

    public interface ErrorHandler {
        void handleError(Async<?> operation, Throwable throwable);
    }

    public interface CompletionHandler {
        void handleComplete(Async<?> operation);
    }

    private boolean done;
    private T result;
    private Throwable error;
    private final List<ResultHandler<? super T>> resultHandlers = new ArrayList<>();
    private final List<ErrorHandler> errorHandlers = new ArrayList<>();
    private final List<CompletionHandler> completionHandlers = new ArrayList<>();

    public static <T> Async<T> result(T value) {
        Async<T> async = new Async<>();
        async.setResult(value);
        return async;
    }

    public static <T> Async<T> error(Throwable throwable) {
        Async<T> async = new Async<>();
        async.setError(throwable);
        return async;
    }

    public void setResult(T value) {
        if (done) {
            return;
        }
        done = true;
        result = value;
        for (ResultHandler<? super T> handler : resultHandlers) {
            handler.handleResult(this, value);
        }
        complete();
    }

    public void setError(Throwable throwable) {
        if (done) {
            return;
        }
        done = true;
        error = throwable;
        for (ErrorHandler handler : errorHandlers) {
            handler.handleError(this, throwable);
        }
        complete();
    }

    private void complete() {
        for (CompletionHandler handler : completionHandlers) {
            handler.handleComplete(this);
        }
    }

    public Async<T> onResult(ResultHandler<? super T> handler) {
        if (!done) {
            resultHandlers.add(handler);
        } else if (error == null) {
            handler.handleResult(this, result);
        }
        return this;
    }

    public Async<T> onError(ErrorHandler handler) {
        if (!done) {
            errorHandlers.add(handler);
        } else if (error != null) {
            handler.handleError(this, error);
        }
        return this;
    }

    public Async<T> onComplete(CompletionHandler handler) {
        if (!done) {
            completionHandlers.add(handler);
        } else {
            handler.handleComplete(this);
        }
        return this;
    }
}
