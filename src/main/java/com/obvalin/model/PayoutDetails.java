package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Where the agent's payouts go: UPI (1), bank (2) or Paytm (3). It travels as its JSON.
 */
public class PayoutDetails implements Parcelable {
    public int transferMode;
    public String beneficiaryName;
    public String beneficiaryPhoneNo;
    public String beneficiaryEmail;
    public String beneficiaryVPA;
    public String beneficiaryAccount;
    public String beneficiaryIFSC;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<PayoutDetails> CREATOR = new Creator<PayoutDetails>() {
        @Override
        public PayoutDetails createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), PayoutDetails.class);
        }

        @Override
        public PayoutDetails[] newArray(int size) {
            return new PayoutDetails[size];
        }
    };
}
