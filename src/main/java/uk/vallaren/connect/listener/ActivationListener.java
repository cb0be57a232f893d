package uk.vallaren.connect.listener;

import uk.vallaren.connect.type.ActivationDesistStatus;
import uk.vallaren.connect.type.ActivationError;

/**
 * Activation results for this application on the device.
 */
public interface ActivationListener {
    void onActivated(String key, String credit, String activation);

    void onActivationFailed(ActivationError error);

    void onActivationDesisted(ActivationDesistStatus status, String text);
}
