// Stand-in for Firebase Performance's Timer (not served by the registries here): a start point on
// the monotonic clock that can be parcelled.
package com.google.firebase.perf.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

public class Timer implements Parcelable {

    public static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>() {

        public Timer createFromParcel(Parcel p) {
            return new Timer(p.readLong());
        }

        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

    private final long startNanos;

    public Timer() {
        this(System.nanoTime());
    }

    private Timer(long startNanos) {
        this.startNanos = startNanos;
    }

    public long getDurationMicros() {
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startNanos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startNanos);
    }
}
