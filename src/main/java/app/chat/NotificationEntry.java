package app.chat;

/**
 * One notification of a channel group, as NotificationChannelManager lists them: the notification
 * text (NotificationContent) under the name that class uses.
 */
public class NotificationEntry extends NotificationContent {
}
