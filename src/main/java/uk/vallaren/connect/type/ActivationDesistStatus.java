package uk.vallaren.connect.type;

/**
 * Desist status of activation process.
 */
public enum ActivationDesistStatus {
    /**
     * Two constants: NoActivation is ordinal 0 and NoApp is ordinal 1.
     */
    R7ActivationDesistStatusNoActivation,
    R7ActivationDesistStatusNoApp
}
