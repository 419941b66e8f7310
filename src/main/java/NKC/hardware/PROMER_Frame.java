/*
 * Swing panel for the PROMER device. It shows a socket picture, a programming LED and erase, load
 * and save buttons that call into the promer object. fileLabel shows either the buffer's file name
 * or an empty-buffer text, and all visible texts come from Controller.bundle. The load and save
 * dialogs open in a PROMER folder under the user's home and turn the controller's key dispatcher
 * off while they are open. promer must be set, through the constructor or setPROMER, before any
 * button is pressed.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Frame;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class PROMER_Frame extends JPanel implements Frame
{
	/**
	 * Null after the no-argument constructor until setPROMER is called; every button handler
	 * dereferences it.
	 */
	private PROMER promer;

	private final JButton loadButton;
	private final JButton saveButton;
	private final JButton eraseButton;
	private final JLabel progLabel;
	private JLabel fileLabel;
	private JLabel picZIF;
	private JLabel picLEDred;
	private JLabel picLEDgray;

	public PROMER_Frame()
	{
		super();

		loadButton = new JButton(Controller.bundle.getString("PROMER_LOAD"));
		saveButton = new JButton(Controller.bundle.getString("PROMER_SAVE"));
		eraseButton = new JButton(Controller.bundle.getString("PROMER_ERASE"));
		progLabel = new JLabel(Controller.bundle.getString("PROMER_PROG_LABEL"));
		fileLabel = new JLabel("");

		ImageIcon imgZIF = new ImageIcon(getClass().getResource(
				"/resources/images/zif28.jpg"));
		Image zifScaled = imgZIF.getImage().getScaledInstance(70, 120,
				java.awt.Image.SCALE_SMOOTH);
		picZIF = new JLabel(new ImageIcon(zifScaled));

		ImageIcon pngRed = new ImageIcon(getClass().getResource(
				"/resources/images/ledred.png"));
		Image redScaled = pngRed.getImage().getScaledInstance(16, 16,
				java.awt.Image.SCALE_SMOOTH);
		picLEDred = new JLabel(new ImageIcon(redScaled));

		ImageIcon pngGray = new ImageIcon(getClass().getResource(
				"/resources/images/ledgray.png"));
		Image grayScaled = pngGray.getImage().getScaledInstance(16, 16,
				java.awt.Image.SCALE_SMOOTH);
		picLEDgray = new JLabel(new ImageIcon(grayScaled));

		// Instance field initialisers, including the three listener fields declared below, run
		// right after super(), so the listeners already exist when initUI registers them.
		initUI();
	}

	public PROMER_Frame(PROMER promer)
	{
		this();
		this.promer = promer;
	}

	public void setPROMER(PROMER promer)
	{
		this.promer = promer;
	}

	private void initUI()
	{
		setLayout(null);
		setBackground(Color.WHITE);

		if (picZIF != null)
		{
			picZIF.setLocation(0, 0);
			picZIF.setSize(70, 120);
			add(picZIF);
		}

		progLabel.setLocation(100, 10);
		progLabel.setSize(80, 20);
		progLabel.setToolTipText(Controller.bundle.getString("PROMER_PROG_TTT"));
		add(progLabel);

		if (picLEDred != null)
		{
			// The red and gray LED labels share one position and only one is visible at a time;
			// gray is shown first, so the LED starts off.
			picLEDred.setLocation(80, 12);
			picLEDred.setSize(16, 16);
			picLEDred.setToolTipText(Controller.bundle.getString("PROMER_PROG_TTT"));
			picLEDred.setVisible(false);
			add(picLEDred);
		}
		if (picLEDgray != null)
		{
			picLEDgray.setLocation(80, 12);
			picLEDgray.setSize(16, 16);
			picLEDgray.setToolTipText(Controller.bundle.getString("PROMER_PROG_TTT"));
			picLEDgray.setVisible(true);
			add(picLEDgray);
		}

		eraseButton.setToolTipText(Controller.bundle.getString("PROMER_ERASE_TTT"));
		eraseButton.setLocation(75, 35);
		eraseButton.setSize(65, 24);
		eraseButton.setFocusable(false);
		eraseButton.addActionListener(eraseActionListener);
		add(eraseButton);

		loadButton.setToolTipText(Controller.bundle.getString("PROMER_LOAD_TTT"));
		loadButton.setLocation(75, 65);
		loadButton.setSize(65, 24);
		loadButton.setFocusable(false);
		loadButton.addActionListener(loadActionListener);
		add(loadButton);

		saveButton.setToolTipText(Controller.bundle.getString("PROMER_SAVE_TTT"));
		saveButton.setLocation(75, 95);
		saveButton.setSize(65, 24);
		saveButton.setFocusable(false);
		saveButton.addActionListener(saveActionListener);
		add(saveButton);

		fileLabel.setText(Controller.bundle.getString("PROMER_BUFFER_EMPTY"));
		fileLabel.setLocation(5, 125);
		fileLabel.setSize(200, 20);
		add(fileLabel);

	}

	ActionListener eraseActionListener = actionEvent ->
	{
		// UIManager keys are application-wide defaults, so these localised Yes/No texts also apply
		// to any option pane opened later.
		UIManager.put("OptionPane.noButtonText",
				Controller.bundle.getString("PROMER_ERASE_DLG_NO"));
		UIManager.put("OptionPane.yesButtonText",
				Controller.bundle.getString("PROMER_ERASE_DLG_YES"));
		int result = JOptionPane.showConfirmDialog(this,
				Controller.bundle.getString("PROMER_ERASE_DLG_TEXT"),
				Controller.bundle.getString("PROMER_ERASE_DLG_TITLE"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		// Only Yes erases. No or closing the dialog leaves both the buffer and the label
		// untouched.
		if (result == JOptionPane.YES_OPTION)
		{
			promer.eraseEPROM();
			fileLabel.setText(Controller.bundle.getString("PROMER_BUFFER_EMPTY"));
			fileLabel.setForeground(Color.BLACK);
		}
	};

	ActionListener loadActionListener = actionEvent ->
	{
		// The dispatcher stays off while the modal chooser is open and is turned back on after it
		// closes, whichever choice the user made.
		Controller.disableKeyDispatcher();

		String userHome = Controller.getUserHome();
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(userHome + File.separator
				+ "NKCEmu" + File.separator + "PROMER"));
		fileChooser.setDialogTitle(Controller.bundle.getString("PROMER_LOAD_DLG_TITLE"));
		fileChooser.setMultiSelectionEnabled(false);

		int result = fileChooser.showOpenDialog(this);
		// Only an approved file is loaded; a cancelled dialog changes nothing.
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = fileChooser.getSelectedFile();
			// The label takes the chosen file's name before loadEPROM is called.
			fileLabel.setText(selectedFile.getName());
			promer.loadEPROM(selectedFile);
		}

		Controller.enableKeyDispatcher();
	};

	ActionListener saveActionListener = actionEvent ->
	{
		Controller.disableKeyDispatcher();

		String userHome = Controller.getUserHome();
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(userHome + File.separator
				+ "NKCEmu" + File.separator + "PROMER"));
		fileChooser.setDialogTitle(Controller.bundle.getString("PROMER_SAVE_DLG_TITLE"));

		int result = fileChooser.showSaveDialog(this);
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = fileChooser.getSelectedFile();
			String fname = selectedFile.getAbsolutePath();
			// The extension test ignores case: "rom.bin" is kept as is, "rom" becomes "rom.BIN"
			// and "rom.hex" becomes "rom.hex.BIN".
			if (!fname.toUpperCase().endsWith(".BIN"))
				selectedFile = new File(fname + ".BIN");

			fileLabel.setText(selectedFile.getName());
			promer.saveEPROM(selectedFile);
		}

		Controller.enableKeyDispatcher();
	};

	/**
	 * Swaps the two overlapping LED labels; ledOFF below reverses the swap.
	 */
	public void ledON()
	{
		picLEDred.setVisible(true);
		picLEDgray.setVisible(false);
	}

	public void ledOFF()
	{
		picLEDred.setVisible(false);
		picLEDgray.setVisible(true);
	}

	/**
	 * Returns the live label itself, so a caller can change its text or colour directly.
	 */
	public JLabel getFileLabel()
	{
		return fileLabel;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#updateDisplay()
	 */
	@Override
	public void updateDisplay()
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#startThread()
	 */
	@Override
	public void startThread()
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#stopThread()
	 */
	@Override
	public void stopThread()
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#setFrameRate(int)
	 */
	@Override
	public void setFrameRate(int rate)
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#getMinWidth()
	 */
	@Override
	public int getMinWidth()
	{
		// Width and height are fixed: minimum and maximum are both 512 by 256.
		return 512;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#getMaxWidth()
	 */
	@Override
	public int getMaxWidth()
	{
		return 512;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#getAktWidth()
	 */
	@Override
	public int getAktWidth()
	{
		return getWidth();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#getMinHeight()
	 */
	@Override
	public int getMinHeight()
	{
		return 256;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#getMaxHeight()
	 */
	@Override
	public int getMaxHeight()
	{
		return 256;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see NKC.Frame#getAktHeight()
	 */
	@Override
	public int getAktHeight()
	{
		return getHeight();
	}

}
