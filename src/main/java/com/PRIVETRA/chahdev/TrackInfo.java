package com.PRIVETRA.chahdev;

/**
 * The tags of a track; a missing tag is blank.
 */
class TrackInfo {
	final String artist;
	final String title;
	final String album;

	TrackInfo(String artist, String title, String album) {
		this.artist = artist;
		this.title = title;
		this.album = album;
	}
}
