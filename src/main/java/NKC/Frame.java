package NKC;

/**
 * A panel of the main window that shows a card or the CPU.
 */
public interface Frame {

    void updateDisplay();

    void startThread();

    void stopThread();

    void setFrameRate(int rate);

    int getMinWidth();

    int getMaxWidth();

    int getAktWidth();

    int getMinHeight();

    int getMaxHeight();

    int getAktHeight();
}
