package app.chat;

/**
 * A device's manufacturer, model and SDK level; DeviceProperties holds the values.
 */
abstract class DevicePropertiesBase {

    public abstract String getManufacturer();

    public abstract String getModel();

    public abstract int getSdkVersion();
}
