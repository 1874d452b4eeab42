package com.ralvirix.fpt;

/**
 * Called after an update attempt: on a background thread after a reply, on the main thread after a
 * failed request.
 */
public interface IOnFPTDataUpdateListener {
    public void OnFPTDataUpdate();
}
