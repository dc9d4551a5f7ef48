/*
 * Checked exception that carries a list of causes instead of a single chained cause. All three
 * constructors funnel into the list form, and every instance clears its own stack trace.
 */
package com.beltevik.sdk.viewer;

import java.util.Collections;
import java.util.List;

public class LansatorException extends Exception {
    public static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

    public LansatorException(String msg) {
        this(msg, Collections.<Exception>emptyList());
    }

    public LansatorException(String msg, Exception cause) {
        this(msg, Collections.singletonList(cause));
    }

    public LansatorException(String msg, List<Exception> causes) {
        super(msg);
        // With an empty stack trace, a printed trace shows only the message line.
        setStackTrace(EMPTY_STACK_TRACE);
        this.causes = causes;
    }

    public final List<Exception> causes;

    @Override
    public String toString() {
        // Report the first cause if there is one
        if (causes == null || causes.isEmpty()) {
            return super.toString();
        }
        else {
            // When causes exist, the first cause's text replaces this exception's own message.
            return causes.get(0).toString();
        }
    }
}
