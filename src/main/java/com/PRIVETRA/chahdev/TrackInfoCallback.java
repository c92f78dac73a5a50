/*
 * Receives the tags of a track once they are known.
 */
package com.PRIVETRA.chahdev;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
