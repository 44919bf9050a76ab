package lex.smoothjazzmusic.biz;

/**
 * How tracks are played: STREAM plays them from the network as they arrive, DOWNLOAD downloads
 * them first and plays the stored file.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
