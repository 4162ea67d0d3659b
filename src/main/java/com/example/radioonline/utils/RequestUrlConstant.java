package com.example.radioonline.utils;

/**
 * Marks the fragments that request the directory.
 */
public interface RequestUrlConstant {
}
