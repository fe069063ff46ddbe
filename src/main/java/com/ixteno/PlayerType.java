package com.ixteno;

/**
 * How the audio screens play tracks. Its ordinal travels as the PLAYER_TYPE extra.
 */
enum PlayerType {
    /** Played by AudioService as it streams or reads the track. */
    STREAM
}
