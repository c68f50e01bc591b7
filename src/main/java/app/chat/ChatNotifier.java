package app.chat;

/**
 * Text and alert sends come in broadcast, single-contact and tagged variants. The notify methods
 * take a key, a value and a timestamp.
 */
public interface ChatNotifier {

    void sendText(String body);
    void sendTextTo(String body,String contact);
    void sendTextWithTag(String body,String type,String contact);
    void sendAlert(String body);
    void sendAlertTo(String body,String contact);
    void sendAlertWithTag(String body,String type,String contact);
    void notifyChange(String key,String value,String timestamp);
    void notifyRemoval(String key,String value,String timestamp);
    void notifyUpdate(String key,String value,String timestamp);
}
