/*
 * Carries one HF/LF transponder result: an identity, an optional tag type and description, and a
 * timestamp, with the constructor deciding whether the identity carries a tag type prefix.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.hflf;

import java.util.Date;

/**
 * Holds the data received in a transponder response
 */
public class HfLfTransponderData {

    private String tagType;
    private String tagTypeDescription;
    private String hexIdentity;

    public String getHexIdentity() {
        return this.hexIdentity;
    }

    public String getTagType() {
        return this.tagType;
    }

    public String getTagTypeDescription() {
        return this.tagTypeDescription;
    }

    private Date timestamp;

    public final Date getTimestamp() {
        return this.timestamp;
    }

    /**
     * Construct a new instance.
     */
    public HfLfTransponderData(String identity, String tagTypeDescription, Date timestamp) {
        // With a description present, the first two characters become the tag type and the rest
        // the hex identity, so "E0123456" gives "E0" and "123456"; an identity shorter than two
        // characters throws here.
        if (tagTypeDescription != null) {
            setTagType(identity.substring(0, 2));
            setHexIdentity(identity.substring(2));

            setTagTypeDescription(tagTypeDescription);
        }
        else {
            // Without a description the whole identity is kept and tag type stays null.
            setHexIdentity(identity);
        }
        setTimestamp(timestamp);
    }


    public void setHexIdentity(String value){
        this.hexIdentity = value;
    }

    public void setTagTypeDescription(String value) {
       this.tagTypeDescription = value;
    }

    public void setTagType(String value) {
       this.tagType = value;
    }

    private void setTimestamp(Date value) {
       this.timestamp = value;
    }
}
