/*
 * Three fixed capture sizes, listed from smallest to largest by name.
 */
package de.valtalor.sdk.scanner;

/**
 * Resolution of an image taken by the scanner
 */
public enum ImageResolution {
    RESOLUTION_320_240,
    RESOLUTION_640_480,
    RESOLUTION_1280_960
}
