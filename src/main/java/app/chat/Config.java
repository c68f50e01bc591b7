package app.chat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server addresses and client names of the app. They are read once from the settings file that
 * ships with the app (app/chat/config.properties); no address is written in the code.
 */
public final class Config {

    private static Config instance;

    private final Properties settings = new Properties();

    private Config() {
        try (InputStream in = Config.class.getResourceAsStream("config.properties")) {
            if (in == null) {
                throw new IllegalStateException("app/chat/config.properties is missing");
            }
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    private static String get(String key) {
        return getInstance().settings.getProperty(key, "");
    }

    /** The chat API address: every task is posted here. */
    public String getLabel() {
        return get("label");
    }

    public String getApiUrl() {
        return get("api_url");
    }

    /** Base address of profile pictures (/picture/...). */
    public static String getServerUrl() {
        return get("server_url");
    }

    public static String getMeetingServerUrl() {
        return get("meeting_server_url");
    }

    /** Base address of the map tiles ({base}{zoom}/{y}/{x}.png). */
    public static String getTileServerUrl() {
        return get("tile_server_url");
    }

    public static String getInitPageUrl() {
        return get("init_page_url");
    }

    public static String getNotificationPageUrl() {
        return get("notification_page_url");
    }

    public static String getReloadUrlPrefix() {
        return get("reload_url_prefix");
    }

    public static String getUserAgent() {
        return get("user_agent");
    }

    public static String getCdnUserAgent() {
        return get("cdn_user_agent");
    }

    public static String getClientCertificate() {
        return get("client_certificate");
    }
}
