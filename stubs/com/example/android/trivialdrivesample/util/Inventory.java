// Stand-in for the in-app billing helper's inventory: the purchases owned when it was queried.
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases;

    Inventory(Map<String, Purchase> purchases) {
        mPurchases = new LinkedHashMap<String, Purchase>(purchases);
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase p : mPurchases.values()) {
            if (p.mItemType.equals(itemType)) {
                skus.add(p.getSku());
            }
        }
        return skus;
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
