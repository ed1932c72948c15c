/*
 * Holds two integer resource identifiers, each assigned once in a static initializer.
 */
package app.resourceids;

public final class ResourceIds {
    public final static int secondaryResourceId;
    public final static int primaryResourceId;

    static {
        primaryResourceId = 2131361794;
        secondaryResourceId = 2131361813;
    }
}
