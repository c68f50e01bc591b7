package app.chat;

/**
 * Clock under the name its callers use: the same date and time helpers.
 */
public class DateHelper extends Clock {
}
