package com.mellazo.qsas.s3rawy;

/**
 * How a playlist screen's tracks are played.
 */
public enum PlayerType {
    STREAM
}
