/*
 * A single value naming the streaming way of playing tracks.
 */
package com.velvevex.sidhumoosewala;

/**
 * How tracks are played: STREAM plays them through AudioService as they arrive.
 */
public enum PlayerType {
    STREAM
}
