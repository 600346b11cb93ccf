// Stand-in for Firebase Performance's Clock (not served by the registries here): hands out timers
// started now.
package com.google.firebase.perf.util;

public class Clock {

    public Timer getTime() {
        return new Timer();
    }
}
