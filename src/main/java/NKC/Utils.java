package NKC;

/**
 * Small helpers for the panels.
 */
public final class Utils {

    private Utils() { }

    /**
     * A clock in Hz as text: 8000000 gives "8 MHz", 3500000 "3.5 MHz", 500000 "500 kHz".
     */
    public static String formatFrequency(int hz) {
        if (hz >= 1_000_000) return trim(hz / 1_000_000.0) + " MHz";
        if (hz >= 1_000) return trim(hz / 1_000.0) + " kHz";
        return hz + " Hz";
    }

    private static String trim(double value) {
        String text = String.format(java.util.Locale.ROOT, "%.3f", value);
        text = text.replaceAll("0+$", "");
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }
}
