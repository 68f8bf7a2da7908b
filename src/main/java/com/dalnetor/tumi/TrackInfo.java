/*
 * Parses an ID3v1 tag. It reads the file's last 128 bytes read-only, checks for the TAG marker,
 * then cuts artist, album and comment from their fixed offsets. Title, year and genre are skipped.
 */
package com.dalnetor.tumi;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and comment of a local audio file, from its ID3v1 tag.
 */
public class TrackInfo {
	private static final int TAG_SIZE = 128;

	public String artist;
	public String album;
	public String comment;

	/**
	 * Reads the tag in the file's last 128 bytes; null when there is none.
	 */
	static TrackInfo read(String path) throws IOException {
		byte[] tag = new byte[TAG_SIZE];
		try(RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// A file shorter than a tag cannot hold one; returning inside the try still closes the
			// file.
			if(file.length() < TAG_SIZE) {
				return null;
			}

			file.seek(file.length() - TAG_SIZE);
			file.readFully(tag);
		}

		if(tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return null;
		}

		TrackInfo trackInfo = new TrackInfo();
		trackInfo.artist = TrackInfo.field(tag, 33, 30);
		trackInfo.album = TrackInfo.field(tag, 63, 30);
		// In ID3v1.1 the comment's last two bytes are a zero and the track number, which the zero
		// ends.
		trackInfo.comment = TrackInfo.field(tag, 97, 30);
		return trackInfo;
	}

	/**
	 * A fixed-size Latin-1 field, ended by its first zero byte, without padding spaces.
	 */
	private static String field(byte[] tag, int offset, int size) {
		int end = offset;
		// Example: artist bytes "Abc  " followed by a zero give "Abc"; with no zero, all 30 bytes
		// are used. Latin-1 maps each byte to exactly one char.
		while(end < offset + size && tag[end] != 0) {
			end++;
		}

		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}
}
