/*
 * Plain holder for one chat's settings: silence, tone, block, notification display and pin date.
 * Every field is boxed or a String, so each stays null until it is set.
 */
package app.chat;

public class ChatSettings {

    /**
     * Can be set through setChatId but is read only by toString.
     */
    private String chatId;
    private Long silent;
    private String tone;
    private String block;
    private String showNotification;
    private Long pinDate;

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public Long getSilent() {
        return silent;
    }

    public void setSilent(Long silent) {
        this.silent = silent;
    }

    public String getTone() {
        return tone;
    }

    public void setTone(String tone) {
        this.tone = tone;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getShowNotification() {
        return showNotification;
    }

    public void setShowNotification(String showNotification) {
        this.showNotification = showNotification;
    }

    public Long getPinDate() {
        return pinDate;
    }

    public void setPinDate(Long pinDate) {
        this.pinDate = pinDate;
    }

    @Override
    public String toString() {
        // Quotes every field, the Long ones included, so an unset value prints as 'null'.
        return "ChatSettings{" +
                "cid='" + chatId + '\'' +
                ", silent='" + silent + '\'' +
                ", tone='" + tone + '\'' +
                ", block='" + block + '\'' +
                ", shownotification='" + showNotification + '\'' +
                ", pindate='" + pinDate + '\'' +
                '}';
    }
}
