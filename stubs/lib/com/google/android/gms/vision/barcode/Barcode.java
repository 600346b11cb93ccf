// Stand-in for play-services-vision's Barcode (not served by the registries here): a read
// barcode's raw and display values, passed between activities as a Parcelable.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    public String rawValue;
    public String displayValue;

    public Barcode(String rawValue, String displayValue) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rawValue);
        dest.writeString(displayValue);
    }

    public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in.readString(), in.readString());
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
