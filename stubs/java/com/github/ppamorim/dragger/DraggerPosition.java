package com.github.ppamorim.dragger;

/**
 * Stand-in for the Dragger library's DraggerPosition, written for this project: the side a
 * DraggerView is dragged out by to close its activity.
 */
public enum DraggerPosition {
    LEFT, RIGHT, TOP, BOTTOM
}
