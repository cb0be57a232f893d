package uk.vallaren.connect.device.option;

/**
 * Each step turns one more input slow, highest-numbered first: ordinal n leaves inputs 0 to 3-n
 * fast, so ordinal 4 has none fast.
 */
public enum InputSensitivity {

    R7GenericDeviceValueInputSensitivityFast0123, /* inputs 0 1 2 3 Fast */
    R7GenericDeviceValueInputSensitivityFast012, /* inputs 0 1 2 Fast */
    R7GenericDeviceValueInputSensitivityFast01, /* inputs 0 1 Fast */
    R7GenericDeviceValueInputSensitivityFast0, /* inputs 0 Fast */
    R7GenericDeviceValueInputSensitivityAllSlow /* All inputs Slow */
};
