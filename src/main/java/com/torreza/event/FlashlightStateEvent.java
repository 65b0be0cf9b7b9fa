/*
 * Immutable, parcelable snapshot of a FlashState's fields, so it can travel as an intent extra;
 * the primitives are copied at construction, so later changes to the state don't show here.
 */
package com.torreza.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.torreza.flash.hardware.state.FlashState;

public class FlashlightStateEvent implements Parcelable {
    public final boolean on;
    public final boolean available;
    public final boolean blinking;
    public final int intensity;
    public final int mode;

    public FlashlightStateEvent(FlashState state) {
        this.on = state.on;
        this.available = state.available;
        this.blinking = state.blinking;
        this.intensity = state.intensity;
        this.mode = state.mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as bytes 1 or 0, and the field order must match the Parcel constructor
        // exactly, or reads land on the wrong values.
        dest.writeByte(this.on ? (byte) 1 : (byte) 0);
        dest.writeByte(this.available ? (byte) 1 : (byte) 0);
        dest.writeByte(this.blinking ? (byte) 1 : (byte) 0);
        dest.writeInt(this.intensity);
        dest.writeInt(this.mode);
    }

    protected FlashlightStateEvent(Parcel in) {
        // Any nonzero byte reads as true; reads follow writeToParcel's order of three bytes, then
        // intensity, then mode.
        this.on = in.readByte() != 0;
        this.available = in.readByte() != 0;
        this.blinking = in.readByte() != 0;
        this.intensity = in.readInt();
        this.mode = in.readInt();
    }

    /**
     * Parcelable requires this to rebuild the event, for example when a receiver reads the extra
     * from an intent.
     */
    public static final Parcelable.Creator<FlashlightStateEvent> CREATOR = new Parcelable.Creator<FlashlightStateEvent>() {
        @Override
        public FlashlightStateEvent createFromParcel(Parcel source) {
            return new FlashlightStateEvent(source);
        }

        @Override
        public FlashlightStateEvent[] newArray(int size) {
            return new FlashlightStateEvent[size];
        }
    };
}
