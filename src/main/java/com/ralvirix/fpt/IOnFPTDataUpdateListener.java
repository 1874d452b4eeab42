package com.ralvirix.fpt;

/**
 * Called after an update attempt, on a background thread.
 */
public interface IOnFPTDataUpdateListener {
    public void OnFPTDataUpdate();
}
