// Stand-in for the app's Google Play Billing wrapper (com.android.billingclient is not a dependency): billing is
// unavailable here, so nothing can be bought and every product reads unpaid. Only a test's call to setPurchased
// marks a product owned, which the next refreshPurchases reports.
package app.billing;

import android.app.Activity;

import net.bradetec.android.BradeTecApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BillingManager {
    private static BillingManager instance;
    private static final Set<String> ownedProducts = Collections.synchronizedSet(new HashSet<String>());

    public boolean vipPurchased;

    private BillingManager() {
    }

    public static synchronized BillingManager getInstance(Activity activity) {
        if (instance == null) instance = new BillingManager();
        return instance;
    }

    /**
     * BradeTecApp.unusedCounter: 0 nothing owned, 1 vip_onetime, 2 vip_monthly, 3 vip_yearly, 4 bradetec_ads_removal.
     */
    public void refreshPurchases() {
        int owned = 0;
        if (ownedProducts.contains("vip_onetime")) owned = 1;
        else if (ownedProducts.contains("vip_monthly")) owned = 2;
        else if (ownedProducts.contains("vip_yearly")) owned = 3;
        else if (ownedProducts.contains("bradetec_ads_removal")) owned = 4;
        BradeTecApp.unusedCounter = owned;
        vipPurchased = owned >= 1 && owned <= 3;
    }

    public void purchase(Activity activity, String productId) {
        // billing unavailable: nothing is bought
    }

    public void launchPurchase(Activity activity, String productId) {
        purchase(activity, productId);
    }

    public String getPrice(String productId) {
        return "-";
    }

    /**
     * For tests only: marks the product owned for the next refreshPurchases.
     */
    public static void setPurchased(String productId) {
        ownedProducts.add(productId);
    }
}
