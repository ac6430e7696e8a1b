/*
 * Single-method callback that hands an OoiDetailFragment to whoever awaits the result.
 */
package app.detail;

public interface DetailCallback {

  void onResult(OoiDetailFragment fragment);

}
