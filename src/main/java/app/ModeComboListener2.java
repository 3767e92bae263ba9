package app;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

/**
 * Listener for the main mode combobox. Each selected index maps to a fixed set of flags and
 * control states on the HAM_convert it was built with.
 */
final class ModeComboListener2 implements java.awt.event.ActionListener {

    private HAM_convert converter;

    /**
     * The listener keeps this reference and writes the converter's fields and controls directly.
     */
    ModeComboListener2(final HAM_convert ham_convert) {
        this.converter = ham_convert;
    }

    /**
     * Updates the conversion flags for the selected mode and enables, shows or refills the
     * dependent controls accordingly.
     */
    @Override
    public final void actionPerformed(final ActionEvent evt) {
        // The event source must be a JComboBox, or the cast throws ClassCastException. With no
        // selection, getSelectedIndex returns -1; no mode block runs, and every later "<= 10" test
        // treats it like modes 0 to 10.
        JComboBox test = (JComboBox)evt.getSource();
        // These are separate if statements, not an else-if chain, but the index does not change
        // during the call, so at most one block runs. Fields a block leaves out keep their old
        // values: only modes 0 to 10 set paletteSize, ditherAll, fivePlanes and mode7Selected, and
        // modes 20 to 23 and 29 do not set platformMode. Those fields therefore still hold what
        // the last selection that did set them wrote.
        if (test.getSelectedIndex() == 0) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = true;
            converter.mode2Selected = false;
            // Palette sizes for modes 0 to 10 are 16, 64, 256, 4, 8, 16, 32, 32, 64, 128 and 256.
            // The dither and colour-button steps below compare against these values.
            converter.paletteSize = 16;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 1) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.paletteSize = 64;
            // Among modes 0 to 10, the dither checkbox is disabled only for 1 and 2.
            converter.ditherCheckBox.setEnabled(false);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 2) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = true;
            converter.paletteSize = 256;
            converter.ditherCheckBox.setEnabled(false);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 3) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.paletteSize = 4;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 4) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.paletteSize = 8;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 5) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.paletteSize = 16;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 6) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.paletteSize = 32;
            converter.ditherCheckBox.setEnabled(true);
            // fivePlanes is set for modes 6 and 7, and mode7Selected only for 7.
            converter.fivePlanes = true;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 7) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.paletteSize = 32;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = true;
            converter.mode7Selected = true;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 8) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.paletteSize = 64;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 9) {
            converter.ditherAll = false;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.paletteSize = 128;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        if (test.getSelectedIndex() == 10) {
            // ditherAll is set only for mode 10.
            converter.ditherAll = true;
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.paletteSize = 256;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.modeLabel.setEnabled(true);
            converter.modeCombo.setEnabled(true);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        // Modes 11 to 19 form three groups of three. 11 to 13 set neither group flag, 14 to 16 set
        // sixteenColorPairs and 17 to 19 set threeColorBlocks. Within a group, the second index sets
        // singleLineBlocks and the third sets doubleLineBlocks; for example, 15 sets singleLineBlocks and
        // sixteenColorPairs.
        if (test.getSelectedIndex() == 11) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            // Only modes 11 to 13 enable the second combobox and its label. The code after the
            // mode blocks keeps this for those three and disables both for other modes above 10.
            converter.modeCombo2.setEnabled(true);
            converter.sizeLabel.setEnabled(true);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        if (test.getSelectedIndex() == 12) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(true);
            converter.sizeLabel.setEnabled(true);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        if (test.getSelectedIndex() == 13) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = true;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(true);
            converter.sizeLabel.setEnabled(true);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        if (test.getSelectedIndex() == 14) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = true;
            converter.threeColorBlocks = false;
        }
        
        if (test.getSelectedIndex() == 15) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = true;
            converter.threeColorBlocks = false;
        }
        
        if (test.getSelectedIndex() == 16) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = true;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = true;
            converter.threeColorBlocks = false;
        }
        
        if (test.getSelectedIndex() == 17) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = true;
        }
        if (test.getSelectedIndex() == 18) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = true;

        }
        
        if (test.getSelectedIndex() == 19) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = true;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = true;
        }
        
        if (test.getSelectedIndex() == 20) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(false);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        
        if (test.getSelectedIndex() == 21) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }

        if (test.getSelectedIndex() == 22) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        
        if (test.getSelectedIndex() == 23) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }
        
        // Modes 24 to 27 set the same fields here and differ only through largePalettePairs, largePaletteTriples
        // and altStep, derived after the blocks.
        if (test.getSelectedIndex() == 24) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        if (test.getSelectedIndex() == 25) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        if (test.getSelectedIndex() == 26) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        if (test.getSelectedIndex() == 27) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        // Mode 28 sets the same fields as mode 15 and differs only through altDither, derived
        // after the blocks.
        if (test.getSelectedIndex() == 28) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
            converter.sixteenColorPairs = true;
            converter.threeColorBlocks = false;
        }
        
        if (test.getSelectedIndex() == 29) {
            converter.errorDiffusion2 = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(false);
            converter.modeLabel.setEnabled(false);
            converter.modeCombo.setEnabled(false);
            converter.modeCombo2.setEnabled(false);
            converter.sizeLabel.setEnabled(false);
        }

        // Unlike the block fields above, these flags are recomputed for every index, so each is
        // true only while its own index is selected and is reset on leaving it.
        converter.splitMode = test.getSelectedIndex() == 29;
        converter.altDither = test.getSelectedIndex() == 28;
        // The CIEDE checkbox is usable only for modes 3 to 9.
        converter.ciedeCheckBox.setEnabled(test.getSelectedIndex() >= 3 && test.getSelectedIndex() <= 9);
        converter.largePalettePairs = test.getSelectedIndex() == 24 || test.getSelectedIndex() == 25;
        converter.largePaletteTriples = test.getSelectedIndex() == 26 || test.getSelectedIndex() == 27;
        converter.altStep = test.getSelectedIndex() == 25 || test.getSelectedIndex() == 27;
        converter.batchRunning = test.getSelectedIndex() == 5;
        converter.alphaMode = test.getSelectedIndex() == 3;
        converter.mode4Selected = test.getSelectedIndex() == 4;
        converter.mode8Selected = test.getSelectedIndex() == 8;
        converter.brightMode = test.getSelectedIndex() == 9;
        converter.batchMode = test.getSelectedIndex() == 10;
        converter.edgeAware = test.getSelectedIndex() == 20;
        converter.colorspaceMode = test.getSelectedIndex() == 21;
        converter.quantizeMode = test.getSelectedIndex() == 23;
        converter.paletteMode = test.getSelectedIndex() == 22;

        
        // The dither checkbox is shown and enabled for modes up to 10; the rules below may disable
        // it again.
        converter.ditherCheck.setVisible(test.getSelectedIndex() <= 10);
        converter.ditherCheck.setEnabled(test.getSelectedIndex() <= 10);
        System.out.println(test.getSelectedIndex());

        // Set the different ditherer names on the settings combobox, depending
        // on the mode.
        if (test.getSelectedIndex() != 0 && test.getSelectedIndex() <= 10 || test.getSelectedIndex() == 23) {
            converter.ditherCombo.setModel(new javax.swing.DefaultComboBoxModel<>(
                    new String[]{"Atkinson", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra"}));
        } else
            if (test.getSelectedIndex() == 0) {
                converter.ditherCombo.setModel(new javax.swing.DefaultComboBoxModel<>(
                        new String[]{"Atkinson", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra"}));
            } else {
                if (test.getSelectedIndex() == 21) {
                    converter.ditherCombo.setModel(
                            new javax.swing.DefaultComboBoxModel<>(new String[]{"Bayer (ordered)", "Floyd–Steinberg",
                                    "Jarvis, Judice, and Ninke"}));
                } else {
                    if (test.getSelectedIndex() == 22) {
                        converter.ditherCombo.setModel(new javax.swing.DefaultComboBoxModel<>(
                                new String[]{"Bayer (ordered)", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite",
                                        "1D dithering", "Floyd–Steinberg 75%", "Floyd–Steinberg 85%"}));
                    } else
                        if (test.getSelectedIndex() == 20) {
                            converter.ditherCombo.setModel(
                                    new javax.swing.DefaultComboBoxModel<>(new String[]{"1x1 (more details, but more color fringing)",
                                            "1x3 (normal)"}));
                        } else
                            if (test.getSelectedIndex() == 26 || test.getSelectedIndex() == 27) {
                                converter.ditherCombo.setModel(
                                        new javax.swing.DefaultComboBoxModel<>(
                                                new String[]{"Bayer (ordered)", "Floyd–Steinberg"}));
                            } else {
                                converter.ditherCombo.setModel(new javax.swing.DefaultComboBoxModel<>(
                                        new String[]{"Bayer (ordered)", "Floyd–Steinberg"}));
                            }
                }

            }

        // Every model set above has at least two entries, so index 1 always exists. Modes 26 and
        // 27 always start on their first entry, and so does any other mode while orderedDither is
        // set.
        if (!converter.orderedDither && test.getSelectedIndex() != 26 && test.getSelectedIndex() != 27) {
            converter.ditherCombo.setSelectedIndex(1);
        } else {
            converter.ditherCombo.setSelectedIndex(0);
        }

        // hide or show spinners if not needed
        if (test.getSelectedIndex() != 21 && test.getSelectedIndex() != 23) {
            converter.redLabel.setVisible(false);
            converter.firstSpinner.setVisible(false);
            converter.greenLabel.setVisible(false);
            converter.greenLevelSpinner.setVisible(false);
            converter.blueLabel.setVisible(false);
            converter.blueLevelSpinner.setVisible(false);
        } else {
            converter.redLabel.setVisible(true);
            converter.firstSpinner.setVisible(true);
            converter.greenLabel.setVisible(true);
            converter.greenLevelSpinner.setVisible(true);
            converter.blueLabel.setVisible(true);
            converter.blueLevelSpinner.setVisible(true);
        }

        // Only mode 23 enables the colour limit spinner and the algorithm box.
        if (test.getSelectedIndex() == 23) {
                converter.colorLimitSpinner.setEnabled(true);
                converter.colorLimitLabel.setEnabled(true);
                converter.colorLimitLabel.setText("Color limit");
                converter.algorithmBox.setEnabled(true);
                converter.algorithmBox.setVisible(true);
            } else {
                converter.colorLimitSpinner.setEnabled(false);
                converter.colorLimitLabel.setEnabled(false);
                converter.colorLimitLabel.setText("Color limit");
                converter.algorithmBox.setVisible(false);
            }
        // hide or show spinner if not needed
        if (test.getSelectedIndex() > 10 && test.getSelectedIndex() != 22) {
            converter.colorLimitSpinner.setVisible(true);

            converter.colorCountBox.setVisible(false);
            converter.colorCountBox.setEnabled(false);
        } else {
            converter.colorLimitSpinner.setVisible(false);

            // This re-enables the label for modes up to 10 and mode 22, overriding the disable
            // just above. The text set above is also replaced below, so this block must stay after
            // that one.
            converter.colorLimitLabel.setEnabled(true);

            if (test.getSelectedIndex() == 22) {
                converter.colorLimitLabel.setText("Color changes");

                converter.colorCountBox.setModel(new javax.swing.DefaultComboBoxModel<>(
                        new String[] {"14 new colors per line", "13 new colors per line", "12 new colors per line",
                                "11 new colors per line",
                                "10 new colors per line", "9 new colors per line", "8 new colors per line",
                                "7 new colors per line", "6 new colors per line", "5 new colors per line",
                                "4 new colors per line", "3 new colors per line", "2 new colors per line",
                                "1 new color per line"}));
                // Defaults to the first entry, 14 new colors per line.
                converter.colorCountBox.setSelectedIndex(0);
            } else {
                converter.colorLimitLabel.setText("NeuQuant cycles");

                converter.colorCountBox.setModel(
                        new javax.swing.DefaultComboBoxModel<>(new String[] {"100", "200", "300"}));
                // Defaults to the last entry, 300 cycles.
                converter.colorCountBox.setSelectedIndex(2);

            }

            converter.colorCountBox.setVisible(true);
            converter.colorCountBox.setEnabled(true);
        }
        // the ditherer combobox is only usable with error diffusion (always for mode 20) and never for modes 1, 2 and 29
        if ((test.getSelectedIndex() >= 3 && test.getSelectedIndex() <= 20) || test.getSelectedIndex() == 0 || test.getSelectedIndex() == 21 || test.getSelectedIndex() == 22 || test.getSelectedIndex() == 23|| test.getSelectedIndex() == 24|| test.getSelectedIndex() == 25|| test.getSelectedIndex() == 26|| test.getSelectedIndex() == 27|| test.getSelectedIndex() == 28) {
            // errorDiffusion is read from the converter here and is separate from errorDiffusion2,
            // which the blocks above set. Mode 20 enables the ditherer combobox regardless.
            converter.ditherCombo.setEnabled(converter.errorDiffusion || test.getSelectedIndex() == 20);
        } else {
            converter.ditherCombo.setEnabled(false);
        }
        
        // With the dither checkbox selected, the mode combobox goes to its second entry.
        if (test.getSelectedIndex() <= 10) {
            if (converter.ditherChecked) {
                converter.modeCombo.setSelectedIndex(1);
            }
        }

        // these toggles are hidden and disabled in every mode
        if (test.getSelectedIndex() == 0) {
            converter.octTreeToggle.setVisible(false);
            converter.octTreeToggle.setEnabled(false);
            converter.greenToggle.setVisible(false);
            converter.greenToggle.setEnabled(false);
            converter.blueToggle.setVisible(false);
            converter.blueToggle.setEnabled(false);
            converter.alphaToggle.setVisible(false);
            converter.alphaToggle.setEnabled(false);
            converter.lockToggle.setVisible(false);
            converter.lockToggle.setEnabled(false);
        } else {
            converter.octTreeToggle.setVisible(false);
            converter.octTreeToggle.setEnabled(false);
            converter.greenToggle.setVisible(false);
            converter.greenToggle.setEnabled(false);
            converter.blueToggle.setVisible(false);
            converter.blueToggle.setEnabled(false);
            converter.alphaToggle.setVisible(false);
            converter.alphaToggle.setEnabled(false);
            converter.lockToggle.setVisible(false);
            converter.lockToggle.setEnabled(false);
        }

        // the palette file controls need the mode combobox on its third entry
        if (test.getSelectedIndex() <= 10) {
            // This reads the mode combobox after the step above may have moved it to entry 1. In
            // that case the palette file controls end up disabled.
            boolean paletteEnabled = test.getSelectedIndex() <= 10 && converter.modeCombo.getSelectedIndex() == 2;

            converter.paletteFileLabel.setEnabled(paletteEnabled);
            converter.pathField2.setEnabled(paletteEnabled);
            converter.browseButton.setEnabled(paletteEnabled);
        } else {
            converter.paletteFileLabel.setEnabled(false);
            converter.pathField2.setEnabled(false);
            converter.browseButton.setEnabled(false);
        }


        // Activate HAM Map option if appropriate.
        Boolean hamMapAllowed = (test.getSelectedIndex() <= 2);
        converter.hamMapCheckBox.setVisible(test.getSelectedIndex() <= 10);
        converter.hamMapCheckBox.setEnabled(hamMapAllowed);
         converter.mode1Selected = test.getSelectedIndex() == 1;
         converter.iffCheckBox.setVisible(test.getSelectedIndex() <= 10);
         // The IFF checkbox is usable for modes up to 10 except 2.
         converter.iffCheckBox.setEnabled(test.getSelectedIndex() <= 10 && test.getSelectedIndex() != 2);

        // Disable the dither checkbox where it cannot be used
        if (converter.iffSelected && test.getSelectedIndex() <= 10 && converter.paletteSize != 256) {
            converter.ditherCheck.setEnabled(false);
            converter.ditherCheck.setSelected(false);
            converter.ditherChecked = false;
        }
        // paletteSize is only written for modes 0 to 10, so a higher mode is checked against the
        // size left by the previous mode. For example, going from mode 10 (256) to mode 11 keeps
        // 256, and the dither checkbox is cleared.
        if (converter.paletteSize > 64) {
            converter.ditherCheck.setEnabled(false);
            converter.ditherCheck.setSelected(false);
            converter.ditherChecked = false;

        }
        // Mirrors the checkbox whether or not one of the two rules above cleared it, so
        // ditherChecked always matches what the user sees.
        converter.ditherChecked = converter.ditherCheck.isSelected();
        // palette generation mode for modes up to 10, ZX palette choice otherwise
        if (test.getSelectedIndex() <= 10) {

           converter.sizeLabel.setText("Pal. gener. mode");
           converter.modeCombo2.setModel(new javax.swing.DefaultComboBoxModel<>(
                new String[]{"0 (legacy)", "1 (safest)", "2", "3", "4", "5", "6", "7 (most aggressive)"}));

            // colorIndex must be a valid index into these eight entries (0 to 7), or -1 for no
            // selection. Any other value makes JComboBox throw IllegalArgumentException.
            converter.modeCombo2.setSelectedIndex(converter.colorIndex);

            // Of modes 0 to 10, only 0 and 3 to 6 get the generation mode. This overrides the
            // disabled state the mode blocks set for these two controls.
            Boolean paletteEnabled = (test.getSelectedIndex() == 0 || test.getSelectedIndex() == 3
                    || test.getSelectedIndex() == 4 || test.getSelectedIndex() == 5 || test.getSelectedIndex() == 6);

            converter.sizeLabel.setEnabled(paletteEnabled);
            converter.modeCombo2.setEnabled(paletteEnabled);
        } else {
            // Modes 11 to 13 keep the ZX controls enabled by their mode block, and every other
            // higher mode disables them.
            if (test.getSelectedIndex() != 11 && test.getSelectedIndex() != 12 && test.getSelectedIndex() != 13) {
                converter.sizeLabel.setEnabled(false);
                converter.modeCombo2.setEnabled(false);
            }
            converter.sizeLabel.setText("ZX palette");
            // A DefaultComboBoxModel built from an array selects its first item, so the ZX choice
            // goes back to "bright0+bright1" on every mode change. setModel fires no event, so the
            // flags of that first item are set here.
            converter.modeCombo2.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"bright0+bright1", "bright0 only", "bright1 only"}));
            converter.dimPalette = true;
            converter.alternatePalette = true;
        }

        // The palette colour buttons are shown only for modes up to 10.
        boolean ecsAGAmode = (test.getSelectedIndex() <= 10);
        for (int i = 0; i < converter.colorButtons.length; i++) {
            converter.colorButtons[i].setVisible(ecsAGAmode);
            // color buttons beyond the mode's palette size are drawn transparent
            if ((converter.isAlphaMode()) && (i >= 4))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.isOrderedMode()) && (i >= 8))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.isDithering()) && (i >= 16))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.isGrayOnly()) && (i >= 32))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.isPaletteOrReduced() || converter.isPreviewMode()) && (i >= 64))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.isBrightMode()) && (i >= 128))
                converter.colorButtons[i].setOpaque(false);
            else
                converter.colorButtons[i].setOpaque(true);
            // Repaints each button so a changed opacity is drawn at once.
            converter.colorButtons[i].repaint();
        }

        converter.stretchCheckBox.setEnabled(test.getSelectedIndex() <= 10);
        // The diffuse, palette-optimize, dual and optimize controls are usable only in mode 0.
        converter.diffuseCheckBox.setEnabled(test.getSelectedIndex() == 0);
        // Looping is available for modes up to 10 except 2, matching the IFF checkbox.
        converter.loopCheck.setEnabled(test.getSelectedIndex() <= 10 && test.getSelectedIndex() != 2);
        converter.paletteOptimizeCheckBox.setEnabled(test.getSelectedIndex() == 0);
        converter.dualCheck.setEnabled(test.getSelectedIndex() == 0);
        converter.optimizeCombo.setEnabled(test.getSelectedIndex() == 0);
    }
}
