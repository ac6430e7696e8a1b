// Stand-in for the app-store billing service (replaces the store's billing client). No store can be
// reached here, so it answers "not bought": no entitlements, no purchase result, idle state.
// Only a test's own call to simulatePurchaseForTest may report a purchase.
package purchases;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Collections;
import java.util.List;

public abstract class InAppPurchases extends AndroidViewModel {

    public enum PurchaseState { IDLE, PREPARING_PURCHASE, FINISHING_PURCHASE }

    /** A product the store reports as owned by this account. */
    public static final class Entitlement {
        private final String mProductId;

        public Entitlement(String productId) {
            mProductId = productId;
        }

        public String getProductId() {
            return mProductId;
        }
    }

    private final MutableLiveData<PurchaseState> mPurchaseState = new MutableLiveData<>(PurchaseState.IDLE);
    private final MutableLiveData<PurchaseResult> mPurchaseResult = new MutableLiveData<>();
    private final MutableLiveData<List<Entitlement>> mEntitlements = new MutableLiveData<>();

    protected InAppPurchases(@NonNull Application application) {
        super(application);
    }

    public LiveData<PurchaseState> getPurchaseState() {
        return mPurchaseState;
    }

    public LiveData<PurchaseResult> getPurchaseResult() {
        return mPurchaseResult;
    }

    /** Emits the owned products once refreshed; the stand-in owns nothing. */
    public LiveData<List<Entitlement>> getEntitlements() {
        if (mEntitlements.getValue() == null) refresh();
        return mEntitlements;
    }

    public void refresh() {
        mPurchaseState.setValue(PurchaseState.IDLE);
        mEntitlements.setValue(Collections.emptyList());
    }

    /** Test hook only: reports a completed purchase as the store would. */
    public void simulatePurchaseForTest(PurchaseResult result, String productId) {
        mEntitlements.setValue(Collections.singletonList(new Entitlement(productId)));
        mPurchaseResult.setValue(result);
    }
}
