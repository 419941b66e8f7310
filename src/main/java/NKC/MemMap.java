/*
 * Shows a fixed-size window of 16 vertical bars that color the whole of a MemorySpace by memory
 * type, with each block's start address below its bar and its end address above it. The
 * constructor sizes both the address labels and the draw panel from mem.getEndAddress(), so the
 * labels and the bars cover the same blocks. When the window gains focus, it takes the common menu
 * bar from the Controller. Closing the window reports back through the controller given to
 * setController.
 */
package NKC;

import NKC.memory.MemorySpace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MemMap extends JFrame {

    private final int barWidth  = 36;
    private final int barHeight = 64;
    private final int barCount  = 16;
    private final int barGap = 6;

    private final int horizontalMargin = 5;
    private final int verticalMargin  = 5;

    private final int textHeight = 16;

    /**
     * Sixteen bars, a gap between each pair, and a margin on both sides: 2*5 + 16*(36+6) - 6 = 676
     * pixels.
     */
    private final int frameWidth  = (2 * horizontalMargin) + (barCount * (barWidth + barGap)) - barGap;
    private final int frameHeight = 136;

    private final Color COLOR_IO     = Color.YELLOW;
    private final Color COLOR_ROM    = new Color(0,0,128);
    private final Color COLOR_RAM    = new Color(0,128,0);
    private final Color COLOR_EEPROM = new Color(160, 0,160);
    private final Color COLOR_UNDEF  = Color.LIGHT_GRAY;

    private final MemorySpace mem;
    private final DrawPanel drawPanel;

    /**
     * Stays null until setController is called, and the close handler uses it, so it must be set
     * before the window can be closed.
     */
    private Controller controller;

    public MemMap(MemorySpace mem) {
        this.mem = mem;
        drawPanel = new DrawPanel(mem.getEndAddress());
        setupGUI();
    }

    public void setController(Controller control) {
        controller = control;
    }

    private void setupGUI() {
        setLayout(new BorderLayout());
        addWindowListener(getWindowAdapter());
        addFocusListener(getFocusAdapter());
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice();
        int max_width  = gd.getDisplayMode().getWidth();
        int max_height = gd.getDisplayMode().getHeight();
        setTitle(String.format("Memory Map %d kByte",mem.getEndAddress() / 1024));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setType(Window.Type.NORMAL);
        setSize(frameWidth, frameHeight);
        // Centers the frame on the default screen.
        setLocation((max_width/2) - (frameWidth/2), (max_height/2) - (frameHeight/2));
        setMinimumSize(new Dimension(frameWidth, frameHeight));
        setMaximumSize(new Dimension(frameWidth, frameHeight));
        setResizable(false);
        JPanel topLabels = new JPanel();
        topLabels.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 3));
        topLabels.setPreferredSize(new Dimension(frameWidth,textHeight));
        JPanel bottomLabels = new JPanel();
        bottomLabels.setLayout(new FlowLayout(FlowLayout.CENTER, 4, -3));
        bottomLabels.setPreferredSize(new Dimension(frameWidth,textHeight));
        Font font = new Font("Monospaced", Font.PLAIN, 10);
        int addr = 0;
        int endAddr = mem.getEndAddress();
        // Each bar and its label pair span one block; for a 64 kByte space a block is 65536 / 16 =
        // 4096 bytes.
        int addrIncr = endAddr / barCount;
        String formatString = "%06X";
        for (int i=0;i<barCount;i++) {
            JLabel label_b = new JLabel(String.format(formatString,addr));
            label_b.setFont(font);
            label_b.setPreferredSize(new Dimension(barWidth+2,16));
            bottomLabels.add(label_b);
            // The bottom label gets the block's first address and the top label its last; addr
            // then moves one further, to the next block's start. With 4096-byte blocks the first
            // bar reads 000000 below and 000FFF above, and the second starts at 001000.
            addr += addrIncr - 1;
            JLabel label_t = new JLabel(String.format(formatString,addr));
            label_t.setFont(font);
            label_t.setPreferredSize(new Dimension(barWidth+2,16));
            topLabels.add(label_t);
            addr += 1;
        }
        add(topLabels, BorderLayout.NORTH);
        add(drawPanel, BorderLayout.CENTER);
        add(bottomLabels, BorderLayout.SOUTH);
    }

    /**
     * Paints 16 bars of 64 one-pixel rows each, 1024 rows in all, with the lowest address at the
     * bottom of the first bar.
     */
    class DrawPanel extends JPanel {

        private final int addrIncrement;

        public DrawPanel(int memsize) {
            // One row per memsize/1024 bytes, so the 1024 rows span the whole space: 64 kByte
            // gives 64 bytes a row and 4096 bytes a bar, the same blocks as the labels.
            addrIncrement = memsize / 1024;
        }

        @Override
        protected void paintComponent(Graphics g) {
            int address = 0;
            int xpos = horizontalMargin;
            // Each bar is drawn upward from y = 69 to y = 6, so addresses rise from the bottom of
            // a bar to its top.
            int ypos = barHeight + verticalMargin;
            for(int blk=0; blk<barCount; blk++) {
                for (int row = 0; row < barHeight; row++) {
                    Color col;
                    // A row's color comes from the type of its first address alone.
                    int typ = mem.getType(address);
                    switch (typ) {
                        case MemorySpace.MEMTYPE_ROM: col = COLOR_ROM; break;
                        case MemorySpace.MEMTYPE_RAM: col = COLOR_RAM; break;
                        case MemorySpace.MEMTYPE_IO: col = COLOR_IO; break;
                        case MemorySpace.MEMTYPE_EEPROM: col = COLOR_EEPROM; break;
                        default: col = COLOR_UNDEF; break;
                    }
                    g.setColor(col);
                    g.drawLine(xpos,ypos,xpos+barWidth,ypos);
                    address += addrIncrement;
                    ypos -= 1;
                }
                ypos = barHeight + verticalMargin;
                // The same barGap as in frameWidth, so the bars line up with the labels.
                xpos += (barWidth+barGap);
            }
        }
    }

    private WindowAdapter getWindowAdapter() {
        return new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent we) {
                // With DISPOSE_ON_CLOSE, closing disposes the frame and then fires this event,
                // which tells the controller the map was closed.
                controller.closeMemMap();
            }

            @Override
            public void windowIconified(WindowEvent we) {
                // Minimizing is undone at once, so the window stays in its normal state.
                setState(Frame.NORMAL);
            }
        };
    }

    private FocusListener getFocusAdapter() {
        return new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                focusGainedEx();
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
        };
    }

    private void focusGainedEx() {
        // The single menu bar is shared by the program's windows. It is refreshed and moved to
        // whichever window gains focus, so its run and trace entries match the current state.
        Menu menu = Controller.getCommonMenu();
        menu.update();
        setJMenuBar(menu.getJMenuBar());
    }
}
