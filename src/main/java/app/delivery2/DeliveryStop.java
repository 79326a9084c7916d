package app.delivery2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * information about a delivery point. Implements Parcelable.
 *
 * an instance of this class holds the names and addresses of the clients at the point; selected marks
 * the clients of the point's own track, the others belong to the client track that follows it.
 */
public class DeliveryStop implements Parcelable {
	
	int index;
	String[] names;
	String[] addresses;
	boolean[] selected;
	
	public static final Parcelable.Creator<DeliveryStop> CREATOR = new Parcelable.Creator<DeliveryStop>() {

		@Override
		public DeliveryStop createFromParcel(Parcel parcel) {
			return new DeliveryStop(parcel);
		}

		@Override
		public DeliveryStop[] newArray(int size) {
			return new DeliveryStop[size];
		}
	};
	
	/**
	 * The arrays are stored as given. All three are read in parallel, by the same position, so
	 * they must have the same length.
	 */
	public DeliveryStop(int index, String[] names, String[] addresses,
			boolean[] selected) {
		this.index = index;
		this.names = names;
		this.addresses = addresses;
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		// No file descriptors are carried.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Each array is written with its length first so the reading constructor can allocate an
		// array of that size before filling it. Reads must follow this exact write order.
		parcel.writeInt(index);
		parcel.writeInt(names.length);
		parcel.writeStringArray(names);
		parcel.writeInt(addresses.length);
		parcel.writeStringArray(addresses);
		parcel.writeInt(selected.length);
		parcel.writeBooleanArray(selected);
	}

	public DeliveryStop(Parcel source) {
		index = source.readInt();
		names = new String[source.readInt()];
		source.readStringArray(names);
		addresses = new String[source.readInt()];
		source.readStringArray(addresses);
		selected = new boolean[source.readInt()];
		source.readBooleanArray(selected);
	}
	
	public String[] getAddresses() {
		return addresses;
	}
	public String[] getNames() {
		return names;
	}
	public boolean[] getSelected() {
		return selected;
	}
	public int getIndex() {
		return index;
	}

}
