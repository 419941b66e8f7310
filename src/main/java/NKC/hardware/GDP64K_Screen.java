/*
 * Shows the GDP-64K video memory in a resizable window. DrawPanel copies the current read page
 * from the chip's shared memory buffer into a packed 1-bit framebuffer that backs a two-color
 * BufferedImage, then stretches it over the panel with the Y axis flipped. A GDP64K_Thread drives
 * refreshes by calling updateScreen, which only schedules a repaint. UndecoratedController lets
 * the user move or resize the window by dragging inside the panel, which matters when the title
 * bar is turned off. Window and focus listeners pass closing, key handling and the menu to the
 * Controller.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Menu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The class {@code GDP64K_Screen} implements the visual output of the emulated GDP-64K chip.
 *
 * @see NKC.Controller
 * @see GDP64K
 */
public class GDP64K_Screen extends JFrame
   {
   private final GDP64K gdp;
   private final GDP64K_Thread thread;
   private final ByteBuffer mem;
   /**
    * Static, so it holds the panel of the most recently constructed screen. copyScreenToClipboard
    * paints this panel and needs a screen to exist first.
    */
   private static DrawPanel drawPanel;
   private Color foreColor;
   private Color backColor;
   private final double xResolution;
   private final double yResolution;
   private Controller controller;
   private UndecoratedController udc;

   /**
    * The class {@code GDP64K_Screen} is the visual representation of the emulated GDP-64K chip.
    *
    * @param gdp The GDP-64K instance to represent
    * @param xres The X resolution factor
    * @param yres The Y resolution factor
    */
   public GDP64K_Screen(GDP64K gdp, double xres, double yres)
      {
      // gdp and mem are assigned before the panel is built, because the DrawPanel constructor
      // reads the chip's colors and paintComponent reads mem.
      this.gdp = gdp;
      mem = gdp.getMemoryBuffer();

      xResolution = xres;
      yResolution = yres;

      // Das Zeichenfeld anlegen
      drawPanel = new DrawPanel();

      // Elemente initialisieren
      initUI();

      // Viewerthread anlegen
      thread = new GDP64K_Thread(gdp, this);
      // The thread accepts divisors 1 to 8 and falls back to 2 for anything else.
      thread.setFrameRate(2);
      }


   /**
    * Register the associated controller
    *
    * @param ctrl The controller
    */
   public void setController(Controller ctrl)
      {
      // Must be set before the window can be closed, since windowClosing calls closeMonitorWindow
      // on it.
      controller = ctrl;
      }


   private void initUI()
      {
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      addWindowListener(getWindowAdapter());
      addFocusListener(getFocusAdapter());
      // setUndecorated is allowed only before the frame becomes displayable, so the choice is made
      // here, before pack.
      boolean withTitleBar = Boolean.parseBoolean(Controller.preferences.get("ScreenWindowWithTitle", "true"));
      if(!withTitleBar) setUndecorated(true);
      getContentPane().setLayout(new BorderLayout());
      add(drawPanel, BorderLayout.CENTER);
      setMinimumSize(new Dimension(512, 256));
      setMaximumSize(new Dimension(1536, 768));
      // The base 512 by 256 is scaled by the resolution factors, plus 32 pixels for a title bar.
      // For example, factors of 2.0 give 1024 by 544 with a title bar.
      int xSize = (int) ((512) * xResolution);
      int ySize = (int) ((256) * yResolution);
      if(withTitleBar) ySize += 32;
      final Dimension size = new Dimension(xSize, ySize);
      setSize(size);
      setResizable(true);
      pack();
      // Installed in both modes, so dragging inside the panel moves or resizes the window even
      // when it has a title bar.
      udc = UndecoratedController.install(this, drawPanel);
      setLocationByPlatform(true);
      setVisible(false);
      }


   /**
    * Start updating the GDP-64K screen
    */
   public void startUpdate()
      {
      // A Thread can be started only once, so calling startUpdate after endUpdate makes
      // Thread.start throw IllegalThreadStateException.
      thread.start();
      }


   /**
    * Stop updating of GDP-64K screen
    */
   public void endUpdate()
      {
      // Only requests the stop. The thread's run loop ends at its next interrupted sleep or loop
      // check.
      thread.interrupt();
      }


   /**
    * Sets the factor, by which the update frequency is divided
    *
    * @param rate The divisor
    */
   public void setFrameRate(int rate)
      {
      thread.setFrameRate(rate);
      }


   /**
    * Sets the actual background color
    *
    * @param c The color to be used
    */
   public void setBackgroundColor(Color c)
      {
      // Keeps the panel's current foreground, so only one entry of the two-color palette changes.
      // The palette is rebuilt and repainted at once.
      backColor = c;
      drawPanel.setColors(drawPanel.foreColor, backColor);
      }


   /**
    * Sets the actual foreground color
    *
    * @param c The color to be used
    */
   public void setForegroundColor(Color c)
      {
      foreColor = c;
      drawPanel.setColors(foreColor, drawPanel.backColor);
      }


   /**
    * Forces the screen to update display
    *
    * @return Update time im µsec
    */
   public long updateScreen()
      {
      // repaint only queues a paint on the event dispatch thread, so the returned microseconds
      // cover the request, not the drawing.
      long st = System.nanoTime();

      // Zeichenfläche updaten
      drawPanel.repaint();

      long en = System.nanoTime();

      return (en - st) / 1000;
      }


   class DrawPanel extends JPanel
      {
      // --- Basiswerte (keine Ränder, 1:1)
      private static final int W = 512;
      private static final int H = 256;
      private static final int MARGIN = 0;
      private final boolean keepAspect = false;

      /**
       * 512 pixels at one bit each need 64 bytes per row, and 256 rows give the 16384-byte
       * framebuffer.
       */
      private static final int STRIDE = 64;   // Bytes pro Zeile (512/8)
      /**
       * The raster wraps this array directly, so copying fresh bytes into it changes the image
       * without rebuilding it.
       */
      private final byte[] framebuffer = new byte[16384];

      private BufferedImage img;
      private IndexColorModel icm;
      private double scaleX = 2, scaleY = 2;
      private int offsetX = 5, offsetY = 5;
      private Color foreColor = Color.WHITE, backColor = Color.BLACK;

      /**
       * Takes its starting colors from the chip, so the outer gdp field must already be set.
       */
      DrawPanel()
         {
         setDoubleBuffered(true);
         foreColor = gdp.getForegroundColor();
         backColor = gdp.getBackgroundColor();
         rebuildImage();
         }

      public void setScale(double sx, double sy)
         {
         scaleX = sx;
         scaleY = sy;
         revalidate();
         repaint();
         }

      public void setColors(Color fg, Color bg)
         {
         foreColor = fg;
         backColor = bg;
         rebuildImage();
         repaint();
         }

      private void rebuildImage()
         {
         // Index 0 is the background and index 1 the foreground, so a set bit in video memory
         // shows in the foreground color.
         byte[] r = {(byte) backColor.getRed(), (byte) foreColor.getRed()};
         byte[] g = {(byte) backColor.getGreen(), (byte) foreColor.getGreen()};
         byte[] b = {(byte) backColor.getBlue(), (byte) foreColor.getBlue()};
         icm = new IndexColorModel(1, 2, r, g, b);

         DataBufferByte db = new DataBufferByte(framebuffer, framebuffer.length);
         // One bit per pixel, with the leftmost pixel in the most significant bit of each byte and
         // no padding between rows.
         SampleModel sm = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, W, H, 1, STRIDE, 0);
         WritableRaster raster = Raster.createWritableRaster(sm, db, new Point(0, 0));
         img = new BufferedImage(icm, raster, false, null);
         }

      @Override
      public Dimension getPreferredSize()
         {
         return new Dimension(1024, 512);
         }

      @Override
      protected void paintComponent(Graphics g0)
         {
         super.paintComponent(g0);

         // Aktuelle Read-Page ins Framebuffer kopieren
         int baseRead = gdp.getReadBaseAddress();
         // duplicate shares the bytes but has its own position, so the chip's buffer position is
         // left untouched. get needs 16384 bytes from the read base address, or it throws
         // BufferUnderflowException.
         ByteBuffer src = mem.duplicate();
         src.position(baseRead);
         src.get(framebuffer, 0, framebuffer.length);

         Graphics2D g = (Graphics2D) g0.create();
         try
            {
            int availW = Math.max(1, getWidth() - 2 * MARGIN);
            int availH = Math.max(1, getHeight() - 2 * MARGIN);
            // Transform: Associate (0,0)-> (ox,oy+H*sy), x-> *sx, y-> flip + *sy  => y_bild = oy + (H - yk)*sy
            double sx = availW / (double) W;
            double sy = availH / (double) H;
            int ox = MARGIN + (int) Math.floor((availW - W * sx) / 2.0);
            int oy = MARGIN + (int) Math.floor((availH - H * sy) / 2.0);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                  (sx == Math.rint(sx) && sy == Math.rint(sy))
                        ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                        : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Moving the origin to the bottom edge and scaling Y by a negative factor puts memory
            // row 0 at the bottom of the window. With sy = 2 on a 512-high panel, row 0 covers
            // device rows 510 to 512.
            g.translate(ox, oy + H * sy);
            g.scale(sx, -sy);   // flip Y
            g.drawImage(img, 0, 0, null);
            }
         finally
            {
            g.dispose();
            }
         }
      }


   public static void copyScreenToClipboard()
      {
      // Paints the panel at its current on-screen size, so the clipboard receives the scaled and
      // flipped picture as displayed.
      BufferedImage image = new BufferedImage(drawPanel.getWidth(), drawPanel.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics g = image.getGraphics();
      drawPanel.paint(g);
      g.dispose();

      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      ImageTransferable transferable = new ImageTransferable(image);
      // No ClipboardOwner is given, so no notice arrives when other contents replace this image.
      clipboard.setContents(transferable, null);
      }


   // A Transferable implementation for images
   private static class ImageTransferable implements Transferable
      {
      private final BufferedImage image;

      public ImageTransferable(BufferedImage image)
         {
         this.image = image;
         }

      @Override
      public DataFlavor[] getTransferDataFlavors()
         {
         return new DataFlavor[]{DataFlavor.imageFlavor};
         }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor)
         {
         return flavor.equals(DataFlavor.imageFlavor);
         }

      @Override
      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
         {
         // Only imageFlavor is offered; any other flavor is refused with
         // UnsupportedFlavorException.
         if(flavor.equals(DataFlavor.imageFlavor))
            {
            return image;
            }
         else
            {
            throw new UnsupportedFlavorException(flavor);
            }
         }
      }


   public static final class UndecoratedController extends MouseAdapter
      {
      /**
       * Width in window pixels of the zone along each edge where a press starts a resize instead
       * of a move.
       */
      private static final int BORDER = 16;   // px

      private final Window window;
      private final JComponent hook;  // actual hook component
      private Point pressOnScreen;   // rel Mouse->Screen
      private Rectangle startBounds;
      /**
       * Set of N, S, W and E bits captured at press time; 0 means the press was inside and the
       * drag moves the window.
       */
      private int edgeMask;      // actual edge focus

      // Edge Flags
      private static final int N = 1, S = 2, W = 4, E = 8;

      private UndecoratedController(Window w, JComponent hook)
         {
         this.window = w;
         this.hook = hook;
         hook.addMouseListener(this);
         hook.addMouseMotionListener(this);
         }

      public static UndecoratedController install(Window w, JComponent hook)
         {
         return new UndecoratedController(w, hook);
         }

      // Cursor updates
      @Override
      public void mouseMoved(MouseEvent e)
         {
         int m = edgeAt(e.getPoint());
         window.setCursor(cursorFor(m));
         }

      @Override
      public void mousePressed(MouseEvent e)
         {
         // Every drag step is computed from these press-time values rather than from the previous
         // step, so the window follows the pointer without drift.
         pressOnScreen = e.getLocationOnScreen();
         startBounds = window.getBounds();
         edgeMask = edgeAt(e.getPoint());
         if(edgeMask == 0 && SwingUtilities.isLeftMouseButton(e))
            {
            // im Innern -> Kopfzeile/Leiste: Freies Ziehen
            window.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
         }

      @Override
      public void mouseDragged(MouseEvent e)
         {
         if(!SwingUtilities.isLeftMouseButton(e)) return;

         Point now = e.getLocationOnScreen();
         int dx = now.x - pressOnScreen.x;
         int dy = now.y - pressOnScreen.y;

         Rectangle b = new Rectangle(startBounds);
         Dimension min = window.getMinimumSize();

         if(edgeMask == 0)
            {
            // Move
            b.x += dx;
            b.y += dy;
            }
         else
            {
            // Resize entlang gewählter Kanten
            if((edgeMask & W) != 0)
               {
               // West and north edges move the origin and shrink the size by the same delta, so
               // the opposite edge stays in place. A change that would go below the minimum size
               // is dropped for that axis. For example, width 600 with minimum 512 and dx = 100
               // gives 500, which is ignored.
               int nx = startBounds.x + dx;
               int nw = startBounds.width - dx;
               if(nw >= min.width)
                  {
                  b.x = nx;
                  b.width = nw;
                  }
               }
            if((edgeMask & N) != 0)
               {
               int ny = startBounds.y + dy;
               int nh = startBounds.height - dy;
               if(nh >= min.height)
                  {
                  b.y = ny;
                  b.height = nh;
                  }
               }
            if((edgeMask & E) != 0)
               {
               int nw = startBounds.width + dx;
               if(nw >= min.width) b.width = nw;
               }
            if((edgeMask & S) != 0)
               {
               int nh = startBounds.height + dy;
               if(nh >= min.height) b.height = nh;
               }
            }

         // Position and size are applied in one call, then validate lays out the content for the
         // new size.
         window.setBounds(b);
         window.validate();
         }

      @Override
      public void mouseReleased(MouseEvent e)
         {
         edgeMask = 0;
         // Back to the default cursor; mouseMoved sets an edge cursor again on the next motion.
         window.setCursor(Cursor.getDefaultCursor());
         }

      // Hilfen
      private int edgeAt(Point pInHook)
         {
         // Edges are tested in window coordinates, so the border zone is measured from the frame's
         // outer edge, not from the panel.
         Point p = SwingUtilities.convertPoint(hook, pInHook, window);
         int w = window.getWidth(), h = window.getHeight();
         int x = p.x, y = p.y;
         int m = 0;
         // N and S exclude each other, as do W and E, so a corner yields two bits. In a 600 by 300
         // window the point (5, 290) gives S|W = 6 and the SW cursor.
         if(y < BORDER) m |= N;
         else if(y > h - BORDER) m |= S;
         if(x < BORDER) m |= W;
         else if(x > w - BORDER) m |= E;
         return m;
         }

      private static Cursor cursorFor(int m)
         {
         // Covers the eight edge and corner masks; 0 and any other value get the default cursor.
         return switch(m)
            {
            case N -> Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            case S -> Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            case W -> Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            case E -> Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            case N | W -> Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            case N | E -> Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            case S | W -> Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            case S | E -> Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
            default -> Cursor.getDefaultCursor();
            };
         }
      }


   // ############## Listener ###############


   private WindowAdapter getWindowAdapter()
      {
      return new WindowAdapter()
         {
         @Override
         public void windowClosing(WindowEvent we)
            {
            // Relies on setController having been called.
            controller.closeMonitorWindow();
            }


         @Override
         public void windowIconified(WindowEvent we)
            {
            // Undoes minimizing at once, so the window is put back to normal state whenever it is
            // iconified.
            GDP64K_Screen.this.setState(JFrame.NORMAL);
            }


         @Override
         public void windowActivated(WindowEvent e)
            {
            Controller.enableKeyDispatcher();
            }
         };
      }


   private FocusListener getFocusAdapter()
      {
      return new FocusListener()
         {
         @Override
         public void focusGained(FocusEvent e)
            {
            focusGainedEx();
            }


         @Override
         public void focusLost(FocusEvent e)
            {
            // Nix tun
            }
         };
      }


   private void focusGainedEx()
      {
      // The common menu is refreshed and its menu bar is attached to this frame, so the shared bar
      // follows whichever window gains focus.
      Menu menu = Controller.getCommonMenu();
      menu.update();
      setJMenuBar(menu.getJMenuBar());
      }
   }
