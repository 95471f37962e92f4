/*
 * Stand-in for Google Places' AutocompleteActivityMode (see Places.java for why). The stand-in
 * shows the same screen in every mode.
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { OVERLAY }
