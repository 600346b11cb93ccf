package app.perf.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.perf.config.a_2;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import n5.k_2;
import n5.l_2;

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
    private final m5.h_2 e;
    private boolean f = false;

    /**
     * An empty list gives null, not an empty array. For example, [A, B, C] with B gauge-enabled
     * gives [B, A, C], whatever A's flag is.
     */
    public static k_2[] b(List<PerfSession> sessions) {
        if (sessions.isEmpty()) {
            return null;
        }

        k_2[] appendSession = new k_2[sessions.size()];

        // the first later session with gauges enabled is swapped into the first slot
        k_2 first = sessions.get(0).a();
        boolean prependToList = false;

        for (int i = 1; i < sessions.size(); i++) {
            k_2 next = sessions.get(i).a();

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
        // This gives 32 hex characters once the hyphens are removed.
        String id = UUID.randomUUID().toString().replace("-", "");

        PerfSession session = new PerfSession(id, new m5.a_2());
        session.i(j());

        return session;
    }

    /**
     * Returns true only when I() holds and a uniform draw in [0, 1) falls below B(). A B() of 0
     * never enables; 1 or more always does.
     */
    public static boolean j() {
        a_2 config = a_2.f();

        if (config.I()) {
            if (Math.random() < config.B()) {
                return true;
            }

            return false;
        }

        return false;
    }

    public k_2 a() {
        k_2.c_2 builder = k_2.W().D(d);
        if (f) {
            builder.C(l_2.GAUGES_AND_SYSTEM_EVENTS);
        }

        return builder.build();
    }

    public m5.h_2 d() {
        return e;
    }

    /**
     * Truncates to whole minutes before the strict comparison, so 119,000,000 µs counts as 1
     * minute.
     */
    public boolean e() {
        return TimeUnit.MICROSECONDS.toMinutes(e.b()) > a_2.f().y();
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
        dest.writeString(d);
        dest.writeByte((byte) (f ? 1 : 0));
        dest.writeParcelable(e, 0);
    }

    public PerfSession(String sessionId, m5.a_2 detailsBuilder) {
        this.d = sessionId;
        this.e = detailsBuilder.a();
    }

    private PerfSession(Parcel p) {
        d = p.readString();
        f = p.readByte() != 0;
        e = p.readParcelable(m5.h_2.class.getClassLoader());
    }
}
