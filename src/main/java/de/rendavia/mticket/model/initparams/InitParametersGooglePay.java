/*
 * Holds payment setup values for Google Pay, such as gateway, merchant identifiers, public key,
 * currency and accepted card networks, and moves them across Android parcels. After the inherited
 * type string, six strings follow in a fixed order, then a one-byte flag and, when the flag is 1,
 * the list of card networks. The private parcel constructor is reached only through CREATOR and
 * must read in the same order writeToParcel writes.
 */
package de.rendavia.mticket.model.initparams;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class InitParametersGooglePay extends InitParameters {

    private String gateway;
    private String gatewayMerchantId;
    private String merchantId;
    private String merchantName;
    private String publicKey;
    private String currency;
    private List<String> supportedCardNetworks;

    public InitParametersGooglePay() {
    }

    private InitParametersGooglePay(Parcel parcel) {
        super(parcel);
        this.gateway = parcel.readString();
        this.gatewayMerchantId = parcel.readString();
        this.merchantId = parcel.readString();
        this.merchantName = parcel.readString();
        this.publicKey = parcel.readString();
        this.currency = parcel.readString();

        // A flag of 1 means a list follows; readList fills the fresh list with the stored strings,
        // so an empty list comes back empty and not null.
        boolean setupList = parcel.readByte() == 1;
        if (setupList) {
            this.supportedCardNetworks = new ArrayList<>();
            parcel.readList(this.supportedCardNetworks, String.class.getClassLoader());
        } else {
            this.supportedCardNetworks = null;
        }
    }

    public static final Creator<InitParametersGooglePay> CREATOR = new Creator<InitParametersGooglePay>() {

        @Override
        public InitParametersGooglePay createFromParcel(Parcel source) {
            return new InitParametersGooglePay(source);
        }

        @Override
        public InitParametersGooglePay[] newArray(int size) {
            return new InitParametersGooglePay[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.gateway);
        dest.writeString(this.gatewayMerchantId);
        dest.writeString(this.merchantId);
        dest.writeString(this.merchantName);
        dest.writeString(this.publicKey);
        dest.writeString(this.currency);

        // The flag byte keeps a null list distinct from an empty one: null writes 0 and skips the
        // list, anything else writes 1 and then the list.
        if (this.supportedCardNetworks == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.supportedCardNetworks);
        }
    }

    @Override
    public String toString() {
        return "InitParametersGooglePay{" +
                "type='" + this.getType() + '\'' +
                ", gateway='" + this.gateway + '\'' +
                ", gatewayMerchantId='" + this.gatewayMerchantId + '\'' +
                ", merchantId='" + this.merchantId + '\'' +
                ", merchantName='" + this.merchantName + '\'' +
                ", publicKey='" + this.publicKey + '\'' +
                ", currency='" + this.currency + '\'' +
                ", supportedCardNetworks=" + this.supportedCardNetworks +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
