/*
 * Plain mutable holder for one frame event's identifiers, timecode, name and audio track count.
 */
package com.fensabex.justconnect;

//--------
//Protocol Definitions
//--------
public class FrameEvents {
    public String nodeUID;
    public String trackID;
    public String timecode;
    public String name;
    public int audioTracks;
    public String id;
}
