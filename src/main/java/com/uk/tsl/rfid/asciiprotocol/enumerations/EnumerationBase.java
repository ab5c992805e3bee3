/*
 * Holds the two fixed strings shared by every enumeration value: the code written into and read
 * back from command lines, and a description for people. Subclasses build their instances through
 * the protected constructor and keep their own map from code to instance.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

/**
 * Base of the command enumerations: each value has the code that is written in (and read back from)
 * a command line, and a description for people.
 */
public abstract class EnumerationBase
{
    /**
     * Set once in the constructor. The subclasses' Parse() maps this same string back to its
     * instance.
     */
    private final String code;
    private final String description;

    protected EnumerationBase(String code, String description)
    {
        this.code = code;
        this.description = description;
    }

    /**
     * The bare code, e.g. "on"; the command adds its own option prefix (e.g. "-r").
     * @return the code used in command lines
     */
    public String getArgument()
    {
        return code;
    }

    /** @return the description of this value */
    public String getDescription()
    {
        return description;
    }
}
