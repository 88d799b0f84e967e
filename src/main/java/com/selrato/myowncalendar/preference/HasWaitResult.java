package com.selrato.myowncalendar.preference;

/**
 * Implemented by classes that can wait for a result.
 */
public interface HasWaitResult {
    /**
     * Pairs with isWaitingResult, which reports whether a result is awaited.
     */
    public void setWaitResult(boolean isInResult);
    public boolean isWaitingResult();
}
