/*
 * Saved view state that adds a map from string keys to Bundles on top of the parent's super state.
 * writeToParcel writes the super state, the entry count, all keys, then all bundles. The parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {

    public final SimpleArrayMap<String, Bundle> bundles;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        bundles = new SimpleArrayMap<>();
    }

    private ExtendableSavedState(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        int N = in.readInt();
        String[] keys = new String[N];
        // readStringArray fills an array sized from the count read just before, so the written key
        // array length must equal N.
        in.readStringArray(keys);
        Bundle[] states = new Bundle[N];
        in.readTypedArray(states, Bundle.CREATOR);
        bundles = new SimpleArrayMap<>(N);
        // Keys and bundles pair up by index, so key i gets bundle i, and the map is presized to N.
        for (int i = 0; i < N; i++) {
            bundles.put(keys[i], states[i]);
        }
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + bundles
                + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        int N = bundles.size();
        out.writeInt(N);
        String[] keys = new String[N];
        Bundle[] states = new Bundle[N];
        // Fills the two arrays in step from the same map entry at each index, which the reading
        // side relies on when it pairs them back up.
        for (int i = 0; i < N; i++) {
            keys[i] = bundles.keyAt(i);
            states[i] = bundles.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(states, 0);
    }

    /**
     * The ClassLoaderCreator form hands its loader to AbsSavedState for reading the super state,
     * and the plain form passes null.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(
                        Parcel in, ClassLoader classLoader) {
                    return new ExtendableSavedState(in, classLoader);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel in) {
                    return new ExtendableSavedState(in, null);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };

}
