/*
 * Adds no behaviour to InAppPurchases; it only exposes a public constructor taking the
 * Application, the form a ViewModelProvider factory can call.
 */
package session;

import android.app.Application;

import androidx.annotation.NonNull;

import purchases.InAppPurchases;

/** Activity-scoped purchases model, obtained through ViewModelProvider. */
public class InAppPurchasesViewModel extends InAppPurchases {
    public InAppPurchasesViewModel(@NonNull Application application) {
        super(application);
    }
}
