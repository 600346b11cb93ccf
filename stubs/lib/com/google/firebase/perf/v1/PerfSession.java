// Stand-in for Firebase Performance's PerfSession message (not served by the registries here): a
// session id and its verbosities, made by a builder.
package com.google.firebase.perf.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PerfSession {

    private final String sessionId;
    private final List<SessionVerbosity> sessionVerbosity;

    private PerfSession(Builder b) {
        sessionId = b.sessionId;
        sessionVerbosity = Collections.unmodifiableList(new ArrayList<>(b.sessionVerbosity));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String sessionId;
        private final List<SessionVerbosity> sessionVerbosity = new ArrayList<>();

        public Builder setSessionId(String id) {
            sessionId = id;
            return this;
        }

        public Builder addSessionVerbosity(SessionVerbosity v) {
            sessionVerbosity.add(v);
            return this;
        }

        public PerfSession build() {
            return new PerfSession(this);
        }
    }
}
