/*
 * Carries SIP registration settings through a Parcel so they can cross Android IPC or ride in an
 * Intent. The public constructor copies each field out of a RegistrationData, and writeToParcel
 * flattens them. CREATOR then rebuilds an instance through the protected constructor and
 * readParcel.
 */
package net.obvovan.clear2voip.service;

import android.os.Parcel;
import android.os.Parcelable;

import net.obvovan.clear2voip.api.models.RegistrationData;

public class RegistrationDataParcel implements Parcelable {

    String serverUrl, username, password, displayName;
    int port;
    boolean useDnsSrv;
    RegistrationData.TransportType transportType;

    protected RegistrationDataParcel(Parcel in) {
        readParcel(in);
    }

    public RegistrationDataParcel(RegistrationData regData) {
        serverUrl = regData.getServerUrl();
        username = regData.getUsername();
        password = regData.getPassword();
        port = regData.getPort();
        useDnsSrv = regData.isUseDnsSrv();
        displayName = regData.getDisplayName();
        transportType = regData.getTransportType();
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so a change to either method must be mirrored in the other.
     */
    private void readParcel(Parcel in)  {
        serverUrl = in.readString();
        username = in.readString();
        password = in.readString();
        port = in.readInt();
        useDnsSrv = (in.readInt() == 1);
        displayName = in.readString();
        // The enum travels as its ordinal, so both ends need the same constant order. For example,
        // ordinal 1 selects values()[1], and an ordinal outside values() throws
        // ArrayIndexOutOfBoundsException.
        transportType = RegistrationData.TransportType.values()[in.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverUrl);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(port);
        dest.writeInt(useDnsSrv ? 1 : 0);
        dest.writeString(displayName);
        dest.writeInt(transportType.ordinal());
    }

    public static final Creator<RegistrationDataParcel> CREATOR = new Creator<RegistrationDataParcel>() {
        @Override
        public RegistrationDataParcel createFromParcel(Parcel in) {
            return new RegistrationDataParcel(in);
        }

        @Override
        public RegistrationDataParcel[] newArray(int size) {
            return new RegistrationDataParcel[size];
        }
    };
}
