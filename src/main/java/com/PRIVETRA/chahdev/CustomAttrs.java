package com.PRIVETRA.chahdev;

/**
 * The attribute arrays of the app's custom views.
 */
final class CustomAttrs {
    static final class Styleable {
        /** Its first attribute is the integer duration. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
