/*
 * The two kinds of media the picker can load: images or videos.
 */
package app.chat;

public enum MediaType {
    IMAGE,
    VIDEO
}
