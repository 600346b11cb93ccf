/*
 * Holds one performance-monitoring session: a random id without dashes, a Timer taken at creation,
 * and a flag that decides whether the session requests gauges and system events. c() creates a
 * session and samples that flag from Firebase's ConfigResolver. a() turns a session into the
 * Firebase v1 PerfSession message, and b() converts a list of sessions while moving a flagged one
 * to the front. The id, flag and timer travel through a Parcel in a fixed order.
 */
package app.perf.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.util.Clock;
import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.SessionVerbosity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PerfSession implements Parcelable {

    public static final Parcelable.Creator<PerfSession> CREATOR =
            new Parcelable.Creator<PerfSession>() {

                public PerfSession createFromParcel(Parcel p) {
                    return new PerfSession(p);
                }

                public PerfSession[] newArray(int size) {
                    return new PerfSession[size];
                }
            };

    private final String d;
    private final Timer e;
    private boolean f = false;

    /**
     * Returns null for an empty list. Only sessions after the first are checked: the first flagged
     * one takes slot 0, the first session takes its slot, and the rest keep their order. Example:
     * [A, B, C(flagged), D(flagged)] becomes [C, B, A, D]; with no flagged later session, A stays
     * first.
     */
    public static com.google.firebase.perf.v1.PerfSession[] b(List<PerfSession> sessions) {
        if (sessions.isEmpty()) {
            return null;
        }

        com.google.firebase.perf.v1.PerfSession[] appendSession = new com.google.firebase.perf.v1.PerfSession[sessions.size()];

        // the first later session with gauges enabled is swapped into the first slot
        com.google.firebase.perf.v1.PerfSession first = sessions.get(0).a();
        boolean prependToList = false;

        for (int i = 1; i < sessions.size(); i++) {
            com.google.firebase.perf.v1.PerfSession next = sessions.get(i).a();

            if (!prependToList && sessions.get(i).g()) {
                appendSession[0] = next;
                appendSession[i] = first;

                prependToList = true;
            } else {
                appendSession[i] = next;
            }
        }

        if (!prependToList) {
            appendSession[0] = first;
        }

        return appendSession;
    }

    public static PerfSession c() {
        String id = UUID.randomUUID().toString().replace("-", "");

        PerfSession session = new PerfSession(id, new Clock());
        session.i(j());

        return session;
    }

    /**
     * True only when monitoring is enabled and a uniform draw in [0, 1) falls below the sampling
     * rate, so a rate of 0.01 flags about one session in a hundred and a rate of 0 flags none.
     */
    public static boolean j() {
        ConfigResolver config = ConfigResolver.getInstance();

        if (config.isPerformanceMonitoringEnabled()) {
            if (Math.random() < config.getSessionsSamplingRate()) {
                return true;
            }

            return false;
        }

        return false;
    }

    public com.google.firebase.perf.v1.PerfSession a() {
        com.google.firebase.perf.v1.PerfSession.Builder builder = com.google.firebase.perf.v1.PerfSession.newBuilder().setSessionId(d);
        if (f) {
            builder.addSessionVerbosity(SessionVerbosity.GAUGES_AND_SYSTEM_EVENTS);
        }

        return builder.build();
    }

    public Timer d() {
        return e;
    }

    /**
     * Compares whole elapsed minutes, truncated, with the configured maximum and needs strictly
     * more: with a limit of 240, 240 minutes 59 seconds is not yet over.
     */
    public boolean e() {
        return TimeUnit.MICROSECONDS.toMinutes(e.getDurationMicros()) > ConfigResolver.getInstance().getSessionsMaxDurationMinutes();
    }

    public boolean f() {
        return f;
    }

    public boolean g() {
        return this.f;
    }

    public String h() {
        return d;
    }

    public void i(boolean enabled) {
        this.f = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order: id, flag byte, then
        // timer.
        dest.writeString(d);
        dest.writeByte((byte) (f ? 1 : 0));
        dest.writeParcelable(e, 0);
    }

    public PerfSession(String sessionId, Clock detailsBuilder) {
        this.d = sessionId;
        this.e = detailsBuilder.getTime();
    }

    private PerfSession(Parcel p) {
        d = p.readString();
        f = p.readByte() != 0;
        e = p.readParcelable(Timer.class.getClassLoader());
    }
}
