/*
 * Builds a fixed-size palette entry editor with red, green and blue spinners, a bordered preview
 * label and an Update button. Any spinner change reaches updatePreview, which fills the label with
 * the spinners' current color. The Update button's listener reads the same spinners and writes to
 * the palette at selectedIndex, which PaletteSelectListener sets before it loads that entry's
 * color. snapToLevel rounds a channel to the nearest of the 16 levels that the 17-step spinner
 * models allow.
 */
package app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * IFF-ILBM palette of the color index employed for the current image in
 * IFF-ILBM HAM or Dithered mode
 */

public class Paledit extends JDialog {

	private JPanel contentPanel;
	private JLabel previewLabel;

	JSpinner redSpinner;
	JSpinner greenSpinner;
	JSpinner blueSpinner;

	/**
	 * Palette slot being edited; the Update listener writes this slot, and in EHB mode it also
	 * writes the slot 32 above.
	 */
	int selectedIndex = 0;		

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Dialog creation runs on the event dispatch thread via PaleditLauncher.
		EventQueue.invokeLater(new PaleditLauncher());

	}

	/**
	 * Create the dialog. Palette editor window contents
	 */
	public Paledit() {
	
		setResizable(false);
		setTitle("Palette editor");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 250, 163);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPanel);
		{
			JPanel buttonPane = new JPanel();
			contentPanel.add(buttonPane, BorderLayout.CENTER);
			// With a null layout, each child is placed only by its setBounds rectangle.
			buttonPane.setLayout(null);
			{
				JButton updateButton = new JButton("Update");
				updateButton.addMouseListener(new PaleditUpdateListener(this));
				updateButton.setBounds(145, 101, 89, 23);
				buttonPane.add(updateButton);
			}
						
			previewLabel = new JLabel("");
			previewLabel.setBorder(new LineBorder(new Color(0, 0, 0)));
			previewLabel.setBounds(0, 0, 89, 80);
			buttonPane.add(previewLabel);
			
			JLabel lblR = new JLabel("R");
			lblR.setFont(new Font("Tahoma", Font.BOLD, 11));
			lblR.setBounds(145, 3, 20, 14);
			buttonPane.add(lblR);
			
			JLabel lblG = new JLabel("G");
			lblG.setFont(new Font("Tahoma", Font.BOLD, 11));
			lblG.setBounds(145, 34, 20, 14);
			buttonPane.add(lblG);
			
			JLabel lblB = new JLabel("B");
			lblB.setFont(new Font("Tahoma", Font.BOLD, 11));
			lblB.setBounds(145, 62, 20, 14);
			buttonPane.add(lblB);
			
			redSpinner = new JSpinner();
			redSpinner.addChangeListener(new RedSpinnerListener(this));
			// A range of 0..255 in steps of 17 gives 0, 17, ..., 255; PaletteSelectListener swaps
			// in models with a step of 1 or 17, depending on the mode.
			redSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 17));
			redSpinner.setBounds(170, 0, 64, 20);
			// A DefaultEditor shows a non-editable field, so values change only through the arrows
			// or setValue.
			redSpinner.setEditor(new JSpinner.DefaultEditor(redSpinner));
			buttonPane.add(redSpinner);
			
			greenSpinner = new JSpinner();
			greenSpinner.addChangeListener(new GreenSpinnerListener(this));
			greenSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 17));
			greenSpinner.setBounds(170, 31, 64, 20);
			greenSpinner.setEditor(new JSpinner.DefaultEditor(greenSpinner));
			buttonPane.add(greenSpinner);
			
			blueSpinner = new JSpinner();
			blueSpinner.addChangeListener(new BlueSpinnerListener(this));
			blueSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 17));
			blueSpinner.setBounds(170, 59, 64, 20);
			blueSpinner.setEditor(new JSpinner.DefaultEditor(blueSpinner));
			buttonPane.add(blueSpinner);			
			
		}	
	}

	/**
	 * This method is responsible for rendering a preview of the palette color
	 * value updated with R, G and B spinner fields
	 */
	void updatePreview() {

		// Reads each spinner's value through its text form, so the Integer values become the
		// Color's 0..255 components.
		previewLabel.setBackground(new Color(Integer.parseInt(redSpinner.getValue().toString()),
				Integer.parseInt(greenSpinner.getValue().toString()),
				Integer.parseInt(blueSpinner.getValue().toString())));
		// make it visible
		previewLabel.setOpaque(true);
	}
	
	/**
	 * Picks the nearest multiple of 17 using ranges of 17 values around each level: 30 lies in
	 * 26..42 and gives 34, and 250 gives 255. Anything at or below 8, negatives included, gives 0,
	 * and anything from 247 up gives 255.
	 */
	static int snapToLevel(int c){
		int output = c;
								
		if ((c <= 8)) {

			output = 0;

		} else if ((c >= 9) && (c <= 25)) {

			output = 17;

		} else if ((c >= 26) && (c <= 42)) {

			output = 34;

		} else if ((c >= 43) && (c <= 59)) {

			output = 51;

		} else if ((c >= 60) && (c <= 76)) {

			output = 68;

		} else if ((c >= 77) && (c <= 93)) {

			output = 85;

		} else if ((c >= 94) && (c <= 110)) {

			output = 102;

		} else if ((c >= 111) && (c <= 127)) {

			output = 119;

		} else if ((c >= 128) && (c <= 144)) {

			output = 136;

		} else if ((c >= 145) && (c <= 161)) {

			output = 153;

		} else if ((c >= 162) && (c <= 178)) {

			output = 170;

		} else if ((c >= 179) && (c <= 195)) {

			output = 187;

		} else if ((c >= 196) && (c <= 212)) {

			output = 204;

		} else if ((c >= 213) && (c <= 229)) {

			output = 221;

		} else if ((c >= 230) && (c <= 246)) {

			output = 238;

		} else if (c >= 247) {

			output = 255;

		}
		
		return output;
		
	}

}
