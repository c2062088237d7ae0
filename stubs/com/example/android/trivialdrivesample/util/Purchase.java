// Stand-in for the in-app billing helper's purchase record (billing stand-in, no store connection).
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOriginalJson;

    Purchase(String itemType, String orderId, String sku, String token, String developerPayload) {
        mItemType = itemType;
        mOrderId = orderId;
        mSku = sku;
        mDeveloperPayload = developerPayload;
        JSONObject o = new JSONObject();
        try {
            o.put("orderId", orderId);
            o.put("productId", sku);
            o.put("purchaseToken", token);
            o.put("developerPayload", developerPayload);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        mOriginalJson = o.toString();
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        // Always empty here. The real record holds the store's signature over the purchase JSON.
        return "";
    }
}
