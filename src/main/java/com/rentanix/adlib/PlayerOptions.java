/*
 * Holds player flags and back and close mode strings as public mutable fields with getters, and
 * implements Parcelable for passing through Android parcels.
 */
package com.rentanix.adlib;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlayerOptions implements Parcelable {

	public static final Creator CREATOR = new Creator() {
		@Override
		public PlayerOptions createFromParcel(Parcel p) {
			// Ignores the parcel and returns an instance built by the no-argument constructor, so
			// it carries the default values.
			PlayerOptions opt = new PlayerOptions();

			return opt;
		}

		@Override
		public Object[] newArray(int size) {
			return new Object[size];
		}
	};

	public boolean enabled; 	// default is true
	public boolean visible;
	public boolean muted;
	public boolean looping;
	public String backMode;
	public String closeMode;
	public boolean exitOnBack;

	public PlayerOptions() {
		this.enabled = true;
		this.visible = true;
		this.muted = false;
		this.looping = false;

		backMode = "normal";
		closeMode = "normal";

		this.exitOnBack = false;
	}

	// Leaves every field at its Java default.
	public PlayerOptions(byte marker) {
	}

	public final boolean getVisible() {
		return visible;
	}

	public final boolean getEnabled() {
		return enabled;
	}

	public final boolean getLooping() {
		return looping;
	}

	public final boolean getMuted() {
		return muted;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	public final boolean isExitMode() {
		// backMode must be non-null here; the default "normal" yields false, while "EXIT" or
		// "Exit" yield true.
		return backMode.equalsIgnoreCase("exit");
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {

	}
}
