package app.chat;

/**
 * The section a contact is listed under in the grouped contact picker.
 */
public enum SectionType {
    RIGHT_NOW,
    RECENTLY,
    ALPHABETICALLY
}
