/*
 * Carries the data for the account-removal verification step: region, account type, identity-card
 * fields, email and a verification code length. It is parsed from and written to JSON text.
 * Parsing is stricter than for the base removal info: region must be present and numeric. The
 * writer emits only region, account type, email and codeLength. idCardName and idCardNumber have
 * setters but no getters, and they are not written back.
 */
package com.caltanix.sdk.account.removal;

import android.text.TextUtils;

import com.caltanix.sdk.account.CGAccountType;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CGRemovalAccountVerifyData {
    private CGAccountRegion region;

    private CGAccountType accountType;
    private String idCardName;
    private String idCardNumber;
    private String email;

    /**
     * Stays 0 unless set or parsed, and toJsonString always writes it.
     */
    private int codeLength;

    public CGAccountRegion getRegion() {
        return region;
    }

    public void setRegion(CGAccountRegion region) {
        this.region = region;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public void setIdCardNumber(String idCardNumber) {
        this.idCardNumber = idCardNumber;
    }

    public void setIdCardName(String idCardName) {
        this.idCardName = idCardName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCodeLength() {
        return codeLength;
    }

    public void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
    }

    /**
     * Returns null on malformed text, an unknown account type name, or when region is missing or
     * not numeric, since getInt throws there. Absent optional keys leave fields null and codeLength 0.
     */
    public static CGRemovalAccountVerifyData getCGRemovalAccountVerifyData(String jsonInfoText) {
        try {
            JSONObject jsonObject = new JSONObject(jsonInfoText);
            CGRemovalAccountVerifyData info = new CGRemovalAccountVerifyData();
            info.setRegion(CGAccountRegion.getRegion(jsonObject.getInt("region")));
            // toJsonString writes the enum name; an integer code is read as before.
            String accountType = jsonObject.optString("account_type");
            // The same integer-or-name rule as the base info applies: a missing or numeric value
            // goes through fromAccountTypeInt, and any other text goes through valueOf.
            info.setAccountType(accountType.matches("-?\\d*") ? CGAccountType.fromAccountTypeInt(jsonObject.optInt("account_type"))
                    : CGAccountType.valueOf(accountType));
            // Each optional key is copied only when present, so absent keys leave the field null.
            if(jsonObject.has("idCardName")) {
                info.setIdCardName(jsonObject.getString("idCardName"));
            }
            if(jsonObject.has("idCardNumber")) {
                info.setIdCardNumber(jsonObject.getString("idCardNumber"));

            }
            if(jsonObject.has("email")) {
                info.setEmail(jsonObject.getString("email"));
            }

            if(jsonObject.has("codeLength")){
                // optInt is used here, so a non-numeric codeLength becomes 0 instead of failing
                // the parse.
                info.setCodeLength(jsonObject.optInt("codeLength"));
            }

            return info;

        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("region", CGAccountRegion.regionToInt(this.region));

        // A null account type is skipped, so the parser then reads "" and maps it through
        // fromAccountTypeInt(0).
        if(accountType != null){
            jsonObject.addProperty("account_type", this.accountType.name());
        }

        if(!TextUtils.isEmpty(this.email)) {
            jsonObject.addProperty("email", this.email);
        }
        jsonObject.addProperty("codeLength", this.codeLength);
        return jsonObject.toString();
    }

}
