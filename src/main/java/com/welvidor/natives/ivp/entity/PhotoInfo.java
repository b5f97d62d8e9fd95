/*
 * Carries one photo's small-image URL between screens inside Intents. writeToParcel and CREATOR
 * must write and read the same fields in the same order, so a field added to one has to be added
 * to the other.
 */
package com.welvidor.natives.ivp.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A photo of the user's album, handed between screens. */
public class PhotoInfo implements Parcelable {
	private final String smallUrl;

	public PhotoInfo(String smallUrl) {
		this.smallUrl = smallUrl;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(smallUrl);
	}

	public static final Parcelable.Creator<PhotoInfo> CREATOR = new Parcelable.Creator<PhotoInfo>() {
		public PhotoInfo createFromParcel(Parcel in) {
			return new PhotoInfo(in.readString());
		}

		public PhotoInfo[] newArray(int size) {
			return new PhotoInfo[size];
		}
	};
}
