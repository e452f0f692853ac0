// Stand-in for the app store's billing service, which cannot run here. It always answers that the
// pro upgrade is not bought; only a test's own call to setPurchasedForTest changes that.
package billing;

import android.app.Activity;

public final class StoreBilling {

    public interface PurchaseListener {
        void onPurchaseResult(boolean purchased);
    }

    private static boolean purchased;

    private StoreBilling() {
    }

    public static boolean isPurchased(String productId) {
        return purchased;
    }

    /** The store cannot be reached, so the flow ends at once with the current answer. */
    public static void launchPurchaseFlow(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(purchased);
    }

    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
