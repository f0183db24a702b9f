/*
 * Its single success method carries no data; failures arrive through the inherited
 * onError(PgError).
 */
package de.valtalor.sdk.button;

import de.valtalor.sdk.IPgErrorCallback;

/**
 * This extends IPgErrorCallback, so implementers supply its error methods alongside this success
 * method.
 */
public interface IBlockPgTriggersCallback extends IPgErrorCallback {

    void onBlockTriggersCommandSuccess();
}
