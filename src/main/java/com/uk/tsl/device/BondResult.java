/*
 * Immutable outcome of a finished bonding attempt, published by ReaderInstaller: bonded or failed.
 */
package com.uk.tsl.device;

public class BondResult
{
    private boolean bonded;

    public BondResult(boolean bonded)
    {
        this.bonded = bonded;
    }

    public boolean isBonded()
    {
        return this.bonded;
    }
}
