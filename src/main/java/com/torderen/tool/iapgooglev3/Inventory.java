package com.torderen.tool.iapgooglev3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    
    Inventory() { }
    
    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        // Returns null for a SKU with no details added.
        return mSkuMap.get(sku);
    }
    
    /** Returns whether there is a purchase for the given product. */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
    
    /** Returns a list of all owned product IDs of the given item type. */
    List<String> getOwnedSkus(String itemType) {
    	List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            // Every purchase's item type must be non-null. The order of the result follows HashMap
            // iteration and is unspecified.
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }
        
    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
    
    void addPurchase(Purchase p) {
        // Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
        mPurchaseMap.put(p.getSku(), p);
    }
}
