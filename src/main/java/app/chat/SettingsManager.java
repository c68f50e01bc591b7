package app.chat;

public class SettingsManager {
}
