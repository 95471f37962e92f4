/*
 * Stand-in for Google Awareness' FenceState, because the registry here does not serve
 * play-services-awareness. extract(intent) reads the state from the intent's extras, put there by
 * whoever sends it: "fence_key" (String) and "fence_state" (int: UNKNOWN 0, FALSE 1, TRUE 2;
 * UNKNOWN when absent).
 */
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {

    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    private final String fenceKey;
    private final int currentState;

    private FenceState(String fenceKey, int currentState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
    }

    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra("fence_key"), intent.getIntExtra("fence_state", UNKNOWN));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }
}
