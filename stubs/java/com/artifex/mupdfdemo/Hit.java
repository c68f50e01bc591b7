/*
 * Stand-in for MuPDF's Hit (com.artifex.mupdfdemo): what a tap on a page hit. No registry serves
 * MuPDF; the stand-in pages have no annotations or widgets, so taps hit Nothing.
 */
package com.artifex.mupdfdemo;

public enum Hit {
    Nothing, Annotation
}
