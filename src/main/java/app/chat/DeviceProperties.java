/*
 * Immutable value holding a device's manufacturer, model and SDK level, with value-based toString,
 * equals and hashCode. The constructor rejects null strings, which lets equals and hashCode use
 * both fields without null checks.
 */
package app.chat;

import java.util.Objects;

final class DeviceProperties extends DevicePropertiesBase {

    private final String manufacturer;

    private final String model;

    private final int sdkVersion;

    /**
     * manufacturer and model must be non-null or a NullPointerException names the bad argument;
     * sdkVersion accepts any int.
     */
    DeviceProperties(String manufacturer, String model, int sdkVersion) {
        if (manufacturer == null) {
            throw new NullPointerException("Null manufacturer");
        } else {
            this.manufacturer = manufacturer;
            if (model == null) {
                throw new NullPointerException("Null model");
            } else {
                this.model = model;
                this.sdkVersion = sdkVersion;
            }
        }
    }

    @Override
    public String getManufacturer() {
        return this.manufacturer;
    }

    @Override
    public String getModel() {
        return this.model;
    }

    @Override
    public int getSdkVersion() {
        return this.sdkVersion;
    }

    /**
     * Example output: DeviceProperties{manufacturer=m, model=n, sdkVersion=30}.
     */
    public String toString() {
        String manufacturer = this.manufacturer;
        String model = this.model;
        int sdkVersion = this.sdkVersion;
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceProperties{manufacturer=");
        builder.append(manufacturer);
        builder.append(", model=");
        builder.append(model);
        builder.append(", sdkVersion=");
        builder.append(sdkVersion);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Matches any DevicePropertiesBase with the same three values, reading the other side through
     * its getters, so it is not limited to DeviceProperties.
     */
    public boolean equals(Object o) {
        boolean result = true;
        if (o == this) {
            return true;
        } else {
            if (o instanceof DevicePropertiesBase) {
                DevicePropertiesBase other = (DevicePropertiesBase) o;
                if (!this.manufacturer.equals(other.getManufacturer()) || !this.model.equals(other.getModel()) || this.sdkVersion != other.getSdkVersion()) {
                    result = false;
                }
            } else {
                result = false;
            }

            return result;
        }
    }

    @Override
    public int hashCode() {
        // Each field is folded in by XOR and a multiply by 1000003, with int overflow wrapping;
        // two DeviceProperties with equal fields get equal hashes because the same three values
        // feed it.
        return ((this.manufacturer.hashCode() ^ 1000003) * 1000003 ^ this.model.hashCode()) * 1000003 ^ this.sdkVersion;
    }
}
