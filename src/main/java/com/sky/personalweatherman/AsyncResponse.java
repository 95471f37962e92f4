/*
 * Callback whose single method receives a boolean when some task finishes.
 */
package com.sky.personalweatherman;

interface AsyncResponse {
    void processFinish(boolean output);
}
