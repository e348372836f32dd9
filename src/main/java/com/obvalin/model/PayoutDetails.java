package com.obvalin.model;

/**
 * Where the agent's payouts go: UPI (1), bank (2) or Paytm (3).
 */
public class PayoutDetails extends JsonParcelable {
    public int transferMode;
    public String beneficiaryName;
    public String beneficiaryPhoneNo;
    public String beneficiaryEmail;
    public String beneficiaryVPA;
    public String beneficiaryAccount;
    public String beneficiaryIFSC;

    public static final Creator<PayoutDetails> CREATOR = creator(PayoutDetails.class);
}
