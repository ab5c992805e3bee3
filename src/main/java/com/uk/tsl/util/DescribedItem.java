package com.uk.tsl.util;

/**
 * A base class for items that can display some readable 'details'.
 * This class provides a single, simple description with an optional longer description.
 * Both descriptions are readable.
 *
 */
public abstract class DescribedItem {

    private String mDescription;
    private String mDetailedDescription;

    /**
     * Construct an instance with the given description.
     * The {@code toString} will return this description by default.
     * @param description
     */
    protected DescribedItem(String description)
    {
        setDescription(description);
        // The detailed description defaults to an empty string, not null.
        setDetailedDescription("");
    }

    /**
     * Construct an instance with the given descriptions.
     * The {@code toString} will return the simple description by default.
     * @param description
     * @param detailedDescription
     */
    protected DescribedItem(String description, String detailedDescription)
    {
        setDescription(description);
        setDetailedDescription(detailedDescription);
    }

    private void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Return the simple description
     * @return the description of this item
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Return the more detailed description
     * @return the detailed description for this item
     */
    public String getDetailedDescription() {
        return mDetailedDescription;
    }

    /**
     * Set the detailed description
     * @param detailedDescription the more detailed description for this item
     */
    protected void setDetailedDescription(String detailedDescription) {
        mDetailedDescription = detailedDescription;
    }


    @Override
    public String toString() {
        return mDescription;
    }

}
