/*
 * Holds the details of an account-removal request and converts them to and from JSON text. The
 * static parser builds an instance from text, and toJsonString writes one back using the same
 * keys. The writer leaves out empty optional fields and the parser turns missing keys into empty
 * strings, so a null field comes back as "". Region can be set but not read here; it is carried as
 * an integer through CGAccountRegion.
 */
package com.caltanix.sdk.account.removal;

import android.text.TextUtils;

import com.caltanix.sdk.account.CGAccountType;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CGBaseRemovalAccountInfo {

    /**
     * Has only a setter; it is read only by toJsonString.
     */
    private CGAccountRegion region;
    private String email;
    private String emailCode;
    private String fpid;
    private CGAccountType accountType;
    private String name;
    private String idNumber;
    private String mobile;

    public void setRegion(CGAccountRegion region) {
        this.region = region;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailCode() {
        return emailCode;
    }

    public void setEmailCode(String emailCode) {
        this.emailCode = emailCode;
    }

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Returns null when the text is not a JSON object or names an unknown account type. Missing string keys
     * become empty strings, a missing region is read as 0, and a missing account_type as 0.
     */
    public static CGBaseRemovalAccountInfo getCGBaseRemovalAccountInfo(String jsonInfoText) {
        try {
            JSONObject jsonObject = new JSONObject(jsonInfoText);
            CGBaseRemovalAccountInfo info = new CGBaseRemovalAccountInfo();
            info.setRegion(CGAccountRegion.getRegion(jsonObject.optInt("region", 0)));
            // toJsonString writes the enum name; an integer code is read as before.
            String accountType = jsonObject.optString("account_type");
            // The pattern also matches the empty string because \d* allows zero digits. So "12"
            // and a missing key both take the integer path (12 and 0), while "EMAIL" goes to
            // valueOf. An unknown name makes valueOf throw IllegalArgumentException, which the
            // catch below turns into null.
            info.setAccountType(accountType.matches("-?\\d*") ? CGAccountType.fromAccountTypeInt(jsonObject.optInt("account_type"))
                    : CGAccountType.valueOf(accountType));
            info.setEmail(jsonObject.optString("email"));
            info.setEmailCode(jsonObject.optString("emailCode"));
            info.setFpid(jsonObject.optString("fpid"));
            // The JSON keys idCardName and idCardNumber map to the fields name and idNumber; the
            // writer uses the same keys.
            info.setName(jsonObject.optString("idCardName"));
            info.setMobile(jsonObject.optString("mobile"));
            info.setIdNumber(jsonObject.optString("idCardNumber"));
            return info;
        } catch (JSONException | IllegalArgumentException e) {
            // The error is printed and swallowed, and control falls through to return null.
            e.printStackTrace();
        }

        return null;
    }

    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        // The region is stored as the integer code from regionToInt, which getRegion turns back
        // into a region when parsing.
        jsonObject.addProperty("region", CGAccountRegion.regionToInt(this.region));
        // Written as the enum name, which the parser reads back; accountType must be set before
        // this runs.
        jsonObject.addProperty("account_type", this.accountType.name());
        // A null or empty optional value is left out, and the parser reads it back as "".
        if(!TextUtils.isEmpty(this.email)) {
            jsonObject.addProperty("email", this.email);
        }

        if(!TextUtils.isEmpty(this.emailCode)){

            jsonObject.addProperty("emailCode", this.emailCode);
        }
        // Unlike the other string fields, fpid is always written, even when it is empty.
        jsonObject.addProperty("fpid", this.fpid);

        if(!TextUtils.isEmpty(this.name)){
            jsonObject.addProperty("idCardName", this.name);
        }

        if(!TextUtils.isEmpty(this.idNumber)){
            jsonObject.addProperty("idCardNumber", this.idNumber);
        }

        if(!TextUtils.isEmpty(this.mobile)){
            jsonObject.addProperty("mobile", this.mobile);
        }

        return jsonObject.toString();
    }

}
