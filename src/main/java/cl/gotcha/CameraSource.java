package cl.gotcha;

/**
 * Vibration patterns of the camera's events, in the form Vibrator.vibrate(long[], int) takes:
 * alternating off and on times in milliseconds.
 */
public class CameraSource {
    // One buzz when recording starts.
    public static final long[] STARTED_PATTERN = {0, 200};
    // Two buzzes when recording stops.
    public static final long[] STOPED_PATTERN = {0, 200, 150, 200};
    // One long buzz on an error.
    public static final long[] ERROR_PATTERN = {0, 800};
    // A short tick when a picture is saved.
    public static final long[] OK_PATTERN = {0, 60};
}
