/*
 * Holds the four strings of one playlist track, all final, so an item never changes after it is
 * built.
 */
package com.PRIVETRA.chahdev;

/**
 * One track of a playlist.
 */
class AudioItem {
	final String path;
	final String title;
	final String description;
	final String type;

	AudioItem(String path, String title, String description, String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
