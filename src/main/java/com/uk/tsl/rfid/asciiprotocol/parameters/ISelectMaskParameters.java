package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;

/**
 * The parameters of the select mask that chooses the transponders a command applies to
 */
public interface ISelectMaskParameters {
	/** @return the memory bank the mask is compared with */
	Databank getSelectBank();

	/** @param selectBank the memory bank the mask is compared with */
	void setSelectBank(Databank selectBank);

	/** @return the mask as hex text; null when not set */
	String getSelectData();

	/** @param selectData the mask as hex text; null leaves it unchanged */
	void setSelectData(String selectData);

	/** @return the number of mask bits to compare; negative when not set */
	int getSelectLength();

	/** @param selectLength the number of mask bits to compare; negative leaves it unchanged */
	void setSelectLength(int selectLength);

	/** @return the bit offset of the mask in the bank; negative when not set */
	int getSelectOffset();

	/** @param selectOffset the bit offset of the mask in the bank; negative leaves it unchanged */
	void setSelectOffset(int selectOffset);
}
