package com.PRIVETRA.chahdev;

/**
 * The end of a track lookup: whether it failed, and the tags found, if any.
 */
class LookupResult {
	final boolean failed;
	final TrackInfo trackInfo;

	LookupResult(boolean failed, TrackInfo trackInfo) {
		this.failed = failed;
		this.trackInfo = trackInfo;
	}
}
