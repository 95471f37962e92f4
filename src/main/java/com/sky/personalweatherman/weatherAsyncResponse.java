package com.sky.personalweatherman;

/*
 * Callback receiving the result of a weather request as a String
 */
interface weatherAsyncResponse
{
    /**
     * Only one abstract method, so callers may pass a lambda.
     */
    void processFinish(String output);
}
