package com.sky.personalweatherman;

/**
 * Holds a weather result, set by a callback or a direct fetch, for the method that returns it.
 */
public class SyncResult {
    private String result;

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
