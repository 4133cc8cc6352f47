package unnamed;

/**
 * Enumeration of the types of devices
 */
public enum DeviceType {
    SMARTPHONE,
    TABLETTE_7,
    TABLETTE_10;
}
