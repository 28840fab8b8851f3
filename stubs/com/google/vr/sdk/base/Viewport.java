/*
 * Stand-in for the Google VR SDK's Viewport (no registry here serves the SDK): the area of the
 * screen a frame was drawn to, of which the game reads nothing.
 */
package com.google.vr.sdk.base;

public class Viewport
{
}
