// Stand-in for Firebase Performance's SessionVerbosity message enum (not served by the registries
// here).
package com.google.firebase.perf.v1;

public enum SessionVerbosity {
    GAUGES_AND_SYSTEM_EVENTS
}
