/*
 * Plain holder of one track's display text, audio URI and track type, with no logic.
 */
package com.dalnetor.tumi;

/**
 * One track of a playlist. The location is the URI of its audio file.
 */
public class AudioItem {
	public String title;
	public String description;
	public String location;
	public String trackType;
}
