package com.ralvirix.baseclient.v4.adapters;

/**
 * Notify the poll that the given item has to be checked
 *
 */
public interface PollReciever {
    /**
     * Called with the option item that should become checked.
     */
    public void selectThisOne(ShPollOptionItem itemToSelect);
}
