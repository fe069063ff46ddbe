package com.ixteno;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Artist, album and year of an audio file, read from its ID3v2 tag (versions 2.2 to 2.4) or,
 * when the file's length is known, from an ID3v1 tag at its end.
 */
final class TrackInfo {

    String artist;
    String album;
    String year;

    /**
     * Reads the tags from the start of a file. length is the file's length, or -1 when only its
     * start is at hand; then there is no ID3v1 fallback. Returns null when no tag is found.
     */
    static TrackInfo read(InputStream stream, long length) throws IOException {
        // A stream shorter than the 10-byte header throws EOFException.
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        long position = header.length;

        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            byte[] tag = new byte[syncSafe(header, 6)];
            in.readFully(tag);
            // Byte 3 is the major version (2, 3 or 4) and byte 5 holds the flags.
            TrackInfo info = fromId3v2(tag, header[3], header[5]);

            if (info != null)
                return info;

            // position counts the bytes consumed so far, to work out how far it is to the last 128
            // bytes.
            position += tag.length;
        }

        // With length -1 this always returns null, so only an ID3v2 tag can be found.
        if (length < position + 128)
            return null;

        // skip may move fewer bytes than asked, so it is repeated. A skip of 0 is taken as the end
        // of the stream.
        for (long left = length - position - 128; left > 0; ) {
            long skipped = in.skip(left);

            if (skipped <= 0)
                return null;

            left -= skipped;
        }

        byte[] tag = new byte[128];
        in.readFully(tag);

        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
            return null;

        TrackInfo info = new TrackInfo();
        // ID3v1 fields: title at 3, artist at 33, album at 63 (30 bytes each), then a 4-byte year
        // at 93.
        info.artist = latin1(tag, 33, 30);
        info.album = latin1(tag, 63, 30);
        info.year = latin1(tag, 93, 4);
        return info;
    }

    private static TrackInfo fromId3v2(byte[] tag, int version, int flags) {
        TrackInfo info = new TrackInfo();
        boolean found = false;
        // v2.2 frames have 3-letter ids and 6-byte headers; v2.3 and v2.4 frames have 4-letter ids
        // and 10-byte headers.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        int position = 0;

        // An extended header (flag 0x40) comes first; its size counts itself only in v2.4.
        if (version > 2 && (flags & 0x40) != 0)
            position = version == 4 ? syncSafe(tag, 0) : 4 + number(tag, 0, 4);

        // Reading stops at padding (a zero id byte), at the end of the tag, or at a negative
        // position from a bad extended-header size.
        while (position >= 0 && position + headerLength <= tag.length && tag[position] != 0) {
            String id = new String(tag, position, idLength, StandardCharsets.ISO_8859_1);
            // v2.4 frame sizes are sync-safe; v2.2 and v2.3 sizes are plain big-endian.
            int size = version == 2 ? number(tag, position + 3, 3)
                    : version == 4 ? syncSafe(tag, position + 4) : number(tag, position + 4, 4);
            int start = position + headerLength;

            // A text frame needs at least its encoding byte. A frame that runs past the tag ends
            // the scan, keeping any fields already read.
            if (size < 1 || start + size > tag.length)
                break;

            if (id.equals("TPE1") || id.equals("TP1")) {
                info.artist = text(tag, start, size);
                found = true;
            }
            else if (id.equals("TALB") || id.equals("TAL")) {
                info.album = text(tag, start, size);
                found = true;
            }
            else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                // A v2.4 recording time such as "2026-05-01" starts with the year.
                String text = text(tag, start, size);
                info.year = text.length() > 4 ? text.substring(0, 4) : text;
                found = true;
            }

            position = start + size;
        }

        return found ? info : null;
    }

    // A text frame: one encoding byte, then the text.
    private static String text(byte[] tag, int start, int size) {
        Charset[] charsets = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };
        // Encoding bytes 0 to 3 choose the charset; any other byte is read as ISO-8859-1. UTF_16
        // reads the byte-order mark.
        Charset charset = charsets[tag[start] >= 0 && tag[start] < 4 ? tag[start] : 0];
        return toNul(new String(tag, start + 1, size - 1, charset));
    }

    private static String latin1(byte[] tag, int start, int size) {
        return toNul(new String(tag, start, size, StandardCharsets.ISO_8859_1)).trim();
    }

    // Text ends at its first NUL, if any.
    private static String toNul(String text) {
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }

    private static int number(byte[] bytes, int start, int count) {
        int value = 0;

        for (int i = start; i < start + count; i++)
            value = value << 8 | bytes[i] & 0xff;

        return value;
    }

    // Four bytes of seven bits each.
    private static int syncSafe(byte[] bytes, int start) {
        int value = 0;

        for (int i = start; i < start + 4; i++)
            value = value << 7 | bytes[i] & 0x7f;

        return value;
    }
}
