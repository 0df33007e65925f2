package org.cyberix.type.terminal.action.impl;

/**
 * The terminal action of adding terminals to a subscription; its type is what the history rows of
 * that action carry.
 */
public class Creation {

    /**
     * This is a fixed text, so renaming the class leaves the type unchanged.
     */
    public String getType() {
        return "CREATION";
    }
}
