package valrorel.eft.pointus.device;

/**
 * Marker interface to indicate that the DeviceCommand may be cancelled.
 */
public interface Cancellable {
}
