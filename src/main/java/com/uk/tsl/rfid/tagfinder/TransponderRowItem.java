/*
 * Holds one transponder row's EPC, relative RSSI, actual RSSI and enabled flag, and renders the
 * EPC with its actual RSSI as display text.
 */
package com.uk.tsl.rfid.tagfinder;

/**
 * Holds the EPC, actual RSSI and relative RSSI of a transponder row
 */
public class TransponderRowItem {
	private String mEpc;
	/**
	 * Only the four-argument constructor sets this; the other constructors leave it 0, so toString
	 * shows "(   0)".
	 */
	private int mActualRssi;
	private float mRelativeRssi;
	public String getEpc() {
		return mEpc;
	}
	public float getRelativeRssi() {
		return mRelativeRssi;
	}
	public boolean isEnabled() {
		return mEnabled;
	}
	public void setEnabled(boolean mEnabled) {
		this.mEnabled = mEnabled;
	}
	public void setEpc(String mEpc) {
		this.mEpc = mEpc;
	}
	public void setRelativeRssi(float mRssi) {
		this.mRelativeRssi = mRssi;
	}
	/**
	 * The two-argument constructor sets this to true.
	 */
	private boolean mEnabled;

	public TransponderRowItem(String epc, float rssi)
	{
		mEpc = epc;
		mRelativeRssi = rssi;
		mEnabled = true;
	}
	
	public TransponderRowItem(String epc, float rssi, boolean enabled)
	{
		mEpc = epc;
		mRelativeRssi = rssi;
		mEnabled = enabled;
	}
	public TransponderRowItem(String epc, int actualRssi, float rssi, boolean enabled)
	{
		mEpc = epc;
		mActualRssi = actualRssi;
		mRelativeRssi = rssi;
		mEnabled = enabled;
	}
	
	@Override
    public String toString() {
        // Pads the actual RSSI to four characters, e.g. EPC "AB12" with -45 gives "AB12 ( -45)".
        return mEpc
        		+ String.format(" (%4d)", mActualRssi);
    }

}
