// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase: read from its
// original JSON, as Play sends it (purchaseState 0 = purchased).
package com.android.billingclient.api;

import org.json.JSONObject;

public class Purchase {
    /**
     * Play Billing also defines PENDING = 2.
     */
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
    }

    private final JSONObject json;

    /**
     * Takes no signature, unlike Play Billing's Purchase.
     */
    Purchase(JSONObject json) {
        this.json = json;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", -1) == 0 ? PurchaseState.PURCHASED : PurchaseState.UNSPECIFIED_STATE;
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    String productId() {
        return json.optString("productId");
    }

    public String getOriginalJson() {
        return json.toString();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }
}
