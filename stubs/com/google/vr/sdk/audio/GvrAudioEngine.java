/*
 * Stand-in for the Google VR SDK's spatial audio engine (no registry here serves the SDK). It plays
 * nothing: it checks that a sound file is in the app's assets, hands out sound object ids and keeps
 * whether the engine is paused.
 */
package com.google.vr.sdk.audio;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;

public class GvrAudioEngine
{
    public enum RenderingMode
    {
        BINAURAL_HIGH_QUALITY
    }

    private final Context context;
    private final HashSet<String> preloaded = new HashSet<String> ();
    private int soundObjects;
    private boolean paused;

    public GvrAudioEngine (Context context, RenderingMode renderingMode)
    {
        this.context = context;
    }

    /** True when the app's assets hold the file. */
    public synchronized boolean preloadSoundFile (String filename)
    {
        try
        {
            context.getAssets ().open (filename).close ();
        }
        catch (IOException e)
        {
            return false;
        }
        preloaded.add (filename);
        return true;
    }

    /** A new id for a preloaded file, else -1. */
    public synchronized int createSoundObject (String filename)
    {
        if (! preloaded.contains (filename)) return -1;
        return ++soundObjects;
    }

    public void setSoundObjectPosition (int soundObjectId, float x, float y, float z)
    {
    }

    public void playSound (int soundObjectId, boolean loopedPlayback)
    {
    }

    public void setHeadRotation (float x, float y, float z, float w)
    {
    }

    public void update ()
    {
    }

    public synchronized void pause ()
    {
        paused = true;
    }

    public synchronized void resume ()
    {
        paused = false;
    }
}
