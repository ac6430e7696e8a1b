// Stand-in for the billing service's purchase outcome (part of the InAppPurchases stand-in).
package purchases;

public enum PurchaseResult { NONE, CANCELLED, PRO, PRO_PLUS }
