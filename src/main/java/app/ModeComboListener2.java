/*
 * Reacts to a change in the mode combobox by rewriting the conversion flags on a shared
 * HAM_convert and then adjusting that converter's dependent Swing controls. Each call first runs
 * the one per-index block that writes the mode's own flags, palette size and basic control states.
 * It then derives single-index flags, rebuilds and selects the ditherer and colour-count lists,
 * and sets visibility and enablement for spinners, checkboxes, palette controls and colour
 * buttons. The later steps read converter state written earlier in the same call, such as
 * paletteSize, or state kept from earlier calls, such as slicedPalette, errorDiffusion,
 * orderedDither, iffSelected and paletteOptionIndex. The listener itself keeps nothing but the
 * converter reference.
 */
package app;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

/**
 * Package-private and final; each instance is bound to a single converter through its constructor
 * and only reads and writes that converter's fields and components.
 */
final class ModeComboListener2 implements java.awt.event.ActionListener {

    /**
     * The only state the listener holds. It is assigned once in the constructor, and every flag
     * and control this class touches is reached through it.
     */
    private HAM_convert converter;

    /**
     * Stores the converter whose flags and controls the listener drives. With a null argument,
     * actionPerformed throws NullPointerException at the first dereference of converter.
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
        // Assumes the event comes from a JComboBox; any other source throws ClassCastException
        // here. getSelectedIndex returns -1 when nothing is selected. Then none of the per-index
        // blocks run, mode0Selected and mode2Selected keep their old values, and -1 passes every
        // later "<= 10" test, so it is handled like an ECS/AGA-range mode there.
        JComboBox comboBox = (JComboBox)evt.getSource();
        // These are separate if statements, not an else-if chain, but the index does not change
        // during the call, so at most one block runs. Fields a block leaves out keep their old
        // values: only modes 0 to 10 set paletteSize, indexed256, fivePlanes and mode7Selected, and
        // modes 20 to 23 and 29 do not set platformMode. Those fields therefore still hold what
        // the last selection that did set them wrote.
        if (comboBox.getSelectedIndex() == 0) {
            // Mode 0 is the only block that sets mode0Selected to true. Every block from 0 to 29
            // writes mode0Selected and mode2Selected, so both are reset on any selection in that
            // range. The palette option controls disabled here are re-enabled near the end of the
            // method, where modes 0 and 3 to 6 turn them back on.
            converter.indexed256 = false;
            converter.mode0Selected = true;
            converter.mode2Selected = false;
            converter.paletteSize = 16;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 1) {
            // Mode 1 gives 64 palette entries with the dither checkbox disabled. Only modes 1, 2,
            // 20 and 29 disable that checkbox; every other block enables it. mode1Selected is
            // derived much later in the method, not in this block.
            converter.indexed256 = false;
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.paletteSize = 64;
            converter.ditherCheckBox.setEnabled(false);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 2) {
            // Mode 2 is the only block that sets mode2Selected to true. Its paletteSize of 256
            // later trips the "paletteSize > 64" rule, which clears and disables the sliced
            // checkbox.
            converter.indexed256 = false;
            converter.mode0Selected = false;
            converter.mode2Selected = true;
            converter.paletteSize = 256;
            converter.ditherCheckBox.setEnabled(false);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 3) {
            // Mode 3 gives a 4-entry palette; mode3Selected is derived after the blocks, and this
            // mode is also the lowest one for which the CIEDE checkbox is enabled.
            converter.indexed256 = false;
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.paletteSize = 4;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 4) {
            // Mode 4 gives an 8-entry palette and otherwise matches mode 3; mode4Selected is
            // derived after the blocks.
            converter.indexed256 = false;
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.paletteSize = 8;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 5) {
            // Mode 5 writes the same values as mode 0 apart from mode0Selected, including a
            // paletteSize of 16. It is told apart only through mode5Selected, derived after the
            // blocks.
            converter.indexed256 = false;
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.paletteSize = 16;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 6) {
            // Mode 6 gives a 32-entry palette and is one of the two blocks that set fivePlanes to
            // true.
            converter.indexed256 = false;
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.paletteSize = 32;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = true;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 7) {
            // Mode 7 matches mode 6 and also sets mode7Selected, the only block that sets it to
            // true.
            converter.indexed256 = false;
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.paletteSize = 32;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = true;
            converter.mode7Selected = true;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 8) {
            // Mode 8 gives a 64-entry palette like mode 1 but keeps dithering enabled;
            // mode8Selected is derived after the blocks.
            converter.indexed256 = false;
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.paletteSize = 64;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 9) {
            // Mode 9 gives 128 entries. Because 128 > 64, the sliced checkbox is cleared and
            // disabled further down.
            converter.indexed256 = false;
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.paletteSize = 128;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        if (comboBox.getSelectedIndex() == 10) {
            // indexed256 is set only for mode 10.
            converter.indexed256 = true;
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            // Same paletteSize as mode 2, so the sliced checkbox is cleared here too. Unlike mode
            // 2, mode 10 keeps the dither, IFF and RLE checkboxes enabled.
            converter.paletteSize = 256;
            converter.ditherCheckBox.setEnabled(true);
            converter.fivePlanes = false;
            converter.mode7Selected = false;
            converter.platformMode = false;
            converter.paletteLabel.setEnabled(true);
            converter.paletteCombo.setEnabled(true);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        // Modes 11 to 19 form three groups of three. 11 to 13 set neither group flag, 14 to 16 set
        // sixteenColorPairs and 17 to 19 set threeColorBlocks. Within a group, the second index sets
        // singleLineBlocks and the third sets doubleLineBlocks; for example, 15 sets singleLineBlocks and
        // sixteenColorPairs.
        if (comboBox.getSelectedIndex() == 11) {
            // Modes 11 to 19 set platformMode and leave paletteSize, indexed256, fivePlanes and
            // mode7Selected unchanged. Only modes 11 to 13 enable the palette option combobox. The
            // later "ZX palette" step skips exactly these three indices when it disables that
            // combobox, so their enablement survives.
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(true);
            converter.paletteOptionLabel.setEnabled(true);
            // Both group flags are cleared explicitly so that a switch from, for example, mode 17
            // to mode 11 does not leave threeColorBlocks set.
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        if (comboBox.getSelectedIndex() == 12) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(true);
            converter.paletteOptionLabel.setEnabled(true);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        if (comboBox.getSelectedIndex() == 13) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = true;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(true);
            converter.paletteOptionLabel.setEnabled(true);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        // From mode 14 onward, the palette option combobox and its label are disabled as well as
        // the palette combobox.
        if (comboBox.getSelectedIndex() == 14) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = true;
            converter.threeColorBlocks = false;
        }
        
        if (comboBox.getSelectedIndex() == 15) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = true;
            converter.threeColorBlocks = false;
        }
        
        if (comboBox.getSelectedIndex() == 16) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = true;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = true;
            converter.threeColorBlocks = false;
        }
        
        if (comboBox.getSelectedIndex() == 17) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = true;
        }
        if (comboBox.getSelectedIndex() == 18) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = true;

        }
        
        if (comboBox.getSelectedIndex() == 19) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = true;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = true;
        }
        
        // Mode 20 writes no platform or block flags, so platformMode, singleLineBlocks,
        // doubleLineBlocks, sixteenColorPairs and threeColorBlocks keep their previous values. Its
        // dither checkbox is disabled, but the ditherer combobox is still enabled further down,
        // where it receives the two block-size entries.
        if (comboBox.getSelectedIndex() == 20) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(false);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        
        // Mode 21 is marked by colorspaceMode after the blocks. It is one of the two modes that
        // show the red, green and blue level spinners, and it has its own three-entry ditherer
        // list.
        if (comboBox.getSelectedIndex() == 21) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }

        // Mode 22 is marked by paletteMode after the blocks. It keeps the colour-count combobox
        // and fills it with the "new colors per line" entries.
        if (comboBox.getSelectedIndex() == 22) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        
        // Mode 23 is marked by quantizeMode after the blocks. It is the only mode that enables the
        // colour limit spinner and shows the algorithm box, and it shares the six-entry
        // error-diffusion ditherer list with modes 1 to 10.
        if (comboBox.getSelectedIndex() == 23) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }
        
        // Modes 24 to 27 set the same fields here and differ only through largePalettePairs, largePaletteTriples
        // and plus4DoubleLineBlocks, derived after the blocks.
        if (comboBox.getSelectedIndex() == 24) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        if (comboBox.getSelectedIndex() == 25) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        if (comboBox.getSelectedIndex() == 26) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        if (comboBox.getSelectedIndex() == 27) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = false;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = false;
            converter.threeColorBlocks = false;
        }
        
        // Mode 28 sets the same fields as mode 15 and differs only through mode28Selected, derived
        // after the blocks.
        if (comboBox.getSelectedIndex() == 28) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.platformMode = true;
            converter.singleLineBlocks = true;
            converter.doubleLineBlocks = false;
            converter.ditherCheckBox.setEnabled(true);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
            converter.sixteenColorPairs = true;
            converter.threeColorBlocks = false;
        }
        
        // Mode 29 writes the same fields as mode 20, including a disabled dither checkbox. It
        // differs through splitMode, derived below, and unlike mode 20 it leaves the ditherer
        // combobox disabled.
        if (comboBox.getSelectedIndex() == 29) {
            converter.mode0Selected = false;
            converter.mode2Selected = false;
            converter.ditherCheckBox.setEnabled(false);
            converter.paletteLabel.setEnabled(false);
            converter.paletteCombo.setEnabled(false);
            converter.paletteOptionCombo.setEnabled(false);
            converter.paletteOptionLabel.setEnabled(false);
        }

        // Each of these flags is recomputed from the index on every call, so unlike the
        // block-written fields they never carry over from an earlier selection. An index of -1 or
        // above 29 leaves all of them false.
        converter.splitMode = comboBox.getSelectedIndex() == 29;
        converter.mode28Selected = comboBox.getSelectedIndex() == 28;
        // True only for modes 3 to 9 inclusive. Modes 0, 1, 2, 10 and everything above 10 disable
        // the CIEDE checkbox.
        converter.ciedeCheckBox.setEnabled(comboBox.getSelectedIndex() >= 3 && comboBox.getSelectedIndex() <= 9);
        // Together the next three lines encode modes 24 to 27 as two bits. For example, 24 gives
        // pairs, 25 gives pairs with plus4DoubleLineBlocks, 26 gives triples, and 27 gives triples
        // with plus4DoubleLineBlocks.
        converter.largePalettePairs = comboBox.getSelectedIndex() == 24 || comboBox.getSelectedIndex() == 25;
        converter.largePaletteTriples = comboBox.getSelectedIndex() == 26 || comboBox.getSelectedIndex() == 27;
        converter.plus4DoubleLineBlocks = comboBox.getSelectedIndex() == 25 || comboBox.getSelectedIndex() == 27;
        converter.mode5Selected = comboBox.getSelectedIndex() == 5;
        converter.mode3Selected = comboBox.getSelectedIndex() == 3;
        converter.mode4Selected = comboBox.getSelectedIndex() == 4;
        converter.mode8Selected = comboBox.getSelectedIndex() == 8;
        converter.mode9Selected = comboBox.getSelectedIndex() == 9;
        converter.mode10Selected = comboBox.getSelectedIndex() == 10;
        converter.mode20Selected = comboBox.getSelectedIndex() == 20;
        // The mapping is 21 to colorspaceMode, 22 to paletteMode and 23 to quantizeMode; the lines
        // are not written in index order.
        converter.colorspaceMode = comboBox.getSelectedIndex() == 21;
        converter.quantizeMode = comboBox.getSelectedIndex() == 23;
        converter.paletteMode = comboBox.getSelectedIndex() == 22;

        
        // Shows and enables the sliced checkbox for indices up to 10, including -1. The IFF and
        // palette-size rules further down may disable it again in this same call.
        converter.slicedCheckBox.setVisible(comboBox.getSelectedIndex() <= 10);
        converter.slicedCheckBox.setEnabled(comboBox.getSelectedIndex() <= 10);
        System.out.println(comboBox.getSelectedIndex());

        // Set the different ditherer names on the settings combobox, depending
        // on the mode.
        if (comboBox.getSelectedIndex() != 0 && comboBox.getSelectedIndex() <= 10 || comboBox.getSelectedIndex() == 23) {
            // The && binds tighter than ||, so this reads (index != 0 && index <= 10) || index ==
            // 23. It covers -1, modes 1 to 10 and mode 23. Replacing the model drops the user's
            // previous ditherer choice; the selection is set a few lines below.
            converter.ditherCombo.setModel(new javax.swing.DefaultComboBoxModel<>(
                    new String[]{"Atkinson", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra"}));
        } else
            if (comboBox.getSelectedIndex() == 0) {
                // Mode 0 receives the same six error-diffusion names as modes 1 to 10.
                converter.ditherCombo.setModel(new javax.swing.DefaultComboBoxModel<>(
                        new String[]{"Atkinson", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra"}));
            } else {
                if (comboBox.getSelectedIndex() == 21) {
                    // Mode 21 gets three entries, with ordered dithering at index 0.
                    converter.ditherCombo.setModel(
                            new javax.swing.DefaultComboBoxModel<>(new String[]{"Bayer (ordered)", "Floyd–Steinberg",
                                    "Jarvis, Judice, and Ninke"}));
                } else {
                    if (comboBox.getSelectedIndex() == 22) {
                        // Mode 22 gets seven entries, the widest ditherer list built here.
                        converter.ditherCombo.setModel(new javax.swing.DefaultComboBoxModel<>(
                                new String[]{"Bayer (ordered)", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite",
                                        "1D dithering", "Floyd–Steinberg 75%", "Floyd–Steinberg 85%"}));
                    } else
                        if (comboBox.getSelectedIndex() == 20) {
                            // For mode 20 the entries select a block size rather than a dithering
                            // algorithm.
                            converter.ditherCombo.setModel(
                                    new javax.swing.DefaultComboBoxModel<>(new String[]{"1x1 (more details, but more color fringing)",
                                            "1x3 (normal)"}));
                        } else
                            if (comboBox.getSelectedIndex() == 26 || comboBox.getSelectedIndex() == 27) {
                                // Modes 26 and 27 get the same two entries as the final else,
                                // which covers modes 11 to 19, 24, 25, 28, 29 and any index above
                                // 29.
                                converter.ditherCombo.setModel(
                                        new javax.swing.DefaultComboBoxModel<>(
                                                new String[]{"Bayer (ordered)", "Floyd–Steinberg"}));
                            } else {
                                converter.ditherCombo.setModel(new javax.swing.DefaultComboBoxModel<>(
                                        new String[]{"Bayer (ordered)", "Floyd–Steinberg"}));
                            }
                }

            }

        // Every list built above has at least two entries, so index 1 is always in range. For
        // example, mode 0 with orderedDither false selects "Floyd–Steinberg", while mode 20 with
        // orderedDither false selects "1x3 (normal)". Modes 26 and 27 always select entry 0,
        // "Bayer (ordered)".
        if (!converter.orderedDither && comboBox.getSelectedIndex() != 26 && comboBox.getSelectedIndex() != 27) {
            converter.ditherCombo.setSelectedIndex(1);
        } else {
            converter.ditherCombo.setSelectedIndex(0);
        }

        // hide or show spinners if not needed
        if (comboBox.getSelectedIndex() != 21 && comboBox.getSelectedIndex() != 23) {
            // The red, green and blue level spinners and their labels are shown only for modes 21
            // and 23 and are hidden for every other index.
            converter.redLabel.setVisible(false);
            converter.redLevelSpinner.setVisible(false);
            converter.greenLabel.setVisible(false);
            converter.greenLevelSpinner.setVisible(false);
            converter.blueLabel.setVisible(false);
            converter.blueLevelSpinner.setVisible(false);
        } else {
            converter.redLabel.setVisible(true);
            converter.redLevelSpinner.setVisible(true);
            converter.greenLabel.setVisible(true);
            converter.greenLevelSpinner.setVisible(true);
            converter.blueLabel.setVisible(true);
            converter.blueLevelSpinner.setVisible(true);
        }

        if (comboBox.getSelectedIndex() == 23) {
                // Mode 23 alone enables the colour limit spinner and label and shows the algorithm
                // box. The label text written here may be replaced in the next step for indices up
                // to 10 and for 22.
                converter.colorLimitSpinner.setEnabled(true);
                converter.colorLimitLabel.setEnabled(true);
                converter.colorLimitLabel.setText("Color limit");
                converter.algorithmBox.setEnabled(true);
                converter.algorithmBox.setVisible(true);
            } else {
                // The else branch hides the algorithm box without changing its enabled state. It
                // also leaves the colour limit spinner disabled, even where the next step shows
                // it, for example in mode 14.
                converter.colorLimitSpinner.setEnabled(false);
                converter.colorLimitLabel.setEnabled(false);
                converter.colorLimitLabel.setText("Color limit");
                converter.algorithmBox.setVisible(false);
            }
        // hide or show spinner if not needed
        if (comboBox.getSelectedIndex() > 10 && comboBox.getSelectedIndex() != 22) {
            // For indices above 10 other than 22, the colour limit spinner replaces the
            // colour-count combobox. For example, mode 23 ends with a visible, enabled spinner
            // labelled "Color limit", and mode 14 ends with a visible but disabled one.
            converter.colorLimitSpinner.setVisible(true);

            converter.colorCountBox.setVisible(false);
            converter.colorCountBox.setEnabled(false);
        } else {
            // For indices up to 10 and for 22, the spinner is hidden and the label is re-enabled,
            // overriding the disable from the previous step.
            converter.colorLimitSpinner.setVisible(false);

            converter.colorLimitLabel.setEnabled(true);

            if (comboBox.getSelectedIndex() == 22) {
                converter.colorLimitLabel.setText("Color changes");

                // Entry i stands for 14 - i new colours per line. Index 0, selected next, is the
                // maximum of 14, so a mode change always resets this choice.
                converter.colorCountBox.setModel(new javax.swing.DefaultComboBoxModel<>(
                        new String[] {"14 new colors per line", "13 new colors per line", "12 new colors per line",
                                "11 new colors per line",
                                "10 new colors per line", "9 new colors per line", "8 new colors per line",
                                "7 new colors per line", "6 new colors per line", "5 new colors per line",
                                "4 new colors per line", "3 new colors per line", "2 new colors per line",
                                "1 new color per line"}));
                converter.colorCountBox.setSelectedIndex(0);
            } else {
                // Applies to indices up to 10, including -1. The model is rebuilt on each change,
                // so the selection always returns to index 2, "300" cycles.
                converter.colorLimitLabel.setText("NeuQuant cycles");

                converter.colorCountBox.setModel(
                        new javax.swing.DefaultComboBoxModel<>(new String[] {"100", "200", "300"}));
                converter.colorCountBox.setSelectedIndex(2);

            }

            converter.colorCountBox.setVisible(true);
            converter.colorCountBox.setEnabled(true);
        }
        // the ditherer combobox is only usable with error diffusion (always for mode 20) and never for modes 1, 2 and 29
        if ((comboBox.getSelectedIndex() >= 3 && comboBox.getSelectedIndex() <= 20) || comboBox.getSelectedIndex() == 0 || comboBox.getSelectedIndex() == 21 || comboBox.getSelectedIndex() == 22 || comboBox.getSelectedIndex() == 23|| comboBox.getSelectedIndex() == 24|| comboBox.getSelectedIndex() == 25|| comboBox.getSelectedIndex() == 26|| comboBox.getSelectedIndex() == 27|| comboBox.getSelectedIndex() == 28) {
            // errorDiffusion follows the Dithering checkbox. Mode 20 enables the ditherer combobox
            // regardless.
            converter.ditherCombo.setEnabled(converter.errorDiffusion || comboBox.getSelectedIndex() == 20);
        } else {
            // Reached for modes 1, 2 and 29, and also for -1 and any index above 29.
            converter.ditherCombo.setEnabled(false);
        }
        
        // With the dither checkbox selected, the mode combobox goes to its second entry.
        if (comboBox.getSelectedIndex() <= 10) {
            // slicedPalette is still the value left by an earlier call at this point, because it
            // is recomputed from the checkbox only further down. Setting paletteCombo to index 1
            // here also makes the palette-file step below disable the file controls.
            if (converter.slicedPalette) {
                converter.paletteCombo.setSelectedIndex(1);
            }
        }

        // these toggles are hidden and disabled in every mode
        if (comboBox.getSelectedIndex() == 0) {
            converter.octTreeToggle.setVisible(false);
            converter.octTreeToggle.setEnabled(false);
            converter.medianCutToggle.setVisible(false);
            converter.medianCutToggle.setEnabled(false);
            converter.neuQuantToggle.setVisible(false);
            converter.neuQuantToggle.setEnabled(false);
            converter.randomToggle.setVisible(false);
            converter.randomToggle.setEnabled(false);
            converter.repeatToggle.setVisible(false);
            converter.repeatToggle.setEnabled(false);
        } else {
            converter.octTreeToggle.setVisible(false);
            converter.octTreeToggle.setEnabled(false);
            converter.medianCutToggle.setVisible(false);
            converter.medianCutToggle.setEnabled(false);
            converter.neuQuantToggle.setVisible(false);
            converter.neuQuantToggle.setEnabled(false);
            converter.randomToggle.setVisible(false);
            converter.randomToggle.setEnabled(false);
            converter.repeatToggle.setVisible(false);
            converter.repeatToggle.setEnabled(false);
        }

        // the palette file controls need the mode combobox on its third entry
        if (comboBox.getSelectedIndex() <= 10) {
            // Inside this branch the index test is always true, so paletteEnabled depends only on
            // the palette combobox being at index 2. When the previous step moved it to index 1,
            // the file controls end up disabled.
            boolean paletteEnabled = comboBox.getSelectedIndex() <= 10 && converter.paletteCombo.getSelectedIndex() == 2;

            // The file label, path field and browse button are always enabled or disabled
            // together.
            converter.paletteFileLabel.setEnabled(paletteEnabled);
            converter.palettePathField.setEnabled(paletteEnabled);
            converter.browseButton.setEnabled(paletteEnabled);
        } else {
            converter.paletteFileLabel.setEnabled(false);
            converter.palettePathField.setEnabled(false);
            converter.browseButton.setEnabled(false);
        }


        // Activate HAM Map option if appropriate.
        Boolean hamMapAllowed = (comboBox.getSelectedIndex() <= 2);
        // The HAM map checkbox is visible for indices up to 10 but enabled only for indices up to
        // 2. For example, mode 5 shows it disabled, and mode 11 hides it.
        converter.hamMapCheckBox.setVisible(comboBox.getSelectedIndex() <= 10);
        converter.hamMapCheckBox.setEnabled(hamMapAllowed);
         // Derived like the single-index flags above, but here instead. It is still written before
         // the colour-button loop below, which calls the converter's colour-mode queries.
         converter.mode1Selected = comboBox.getSelectedIndex() == 1;
         converter.iffCheckBox.setVisible(comboBox.getSelectedIndex() <= 10);
         // The IFF checkbox is enabled for indices up to 10 except mode 2, the same set that
         // enables the RLE checkbox at the end of the method.
         converter.iffCheckBox.setEnabled(comboBox.getSelectedIndex() <= 10 && comboBox.getSelectedIndex() != 2);

        // Disable the dither checkbox where it cannot be used
        if (converter.iffSelected && comboBox.getSelectedIndex() <= 10 && converter.paletteSize != 256) {
            // This rule reads paletteSize written by this call's block for modes 0 to 10. For
            // modes 2 and 10, where paletteSize is 256, the rule does not fire, but the next one
            // does because 256 > 64.
            converter.slicedCheckBox.setEnabled(false);
            converter.slicedCheckBox.setSelected(false);
            converter.slicedPalette = false;
        }
        if (converter.paletteSize > 64) {
            // Not limited by the mode index. For modes above 10, paletteSize still holds the value
            // from the last mode 0 to 10 selection, so this can clear a checkbox that those modes
            // keep hidden anyway.
            converter.slicedCheckBox.setEnabled(false);
            converter.slicedCheckBox.setSelected(false);
            converter.slicedPalette = false;

        }
        // Mirrors the checkbox whether or not one of the two rules above cleared it, so
        // slicedPalette always matches what the user sees.
        converter.slicedPalette = converter.slicedCheckBox.isSelected();
        // palette generation mode for modes up to 10, ZX palette choice otherwise
        if (comboBox.getSelectedIndex() <= 10) {

           // For indices up to 10, the option combobox holds eight palette-generation levels,
           // rebuilt on every change.
           converter.paletteOptionLabel.setText("Pal. gener. mode");
           converter.paletteOptionCombo.setModel(new javax.swing.DefaultComboBoxModel<>(
                new String[]{"0 (legacy)", "1 (safest)", "2", "3", "4", "5", "6", "7 (most aggressive)"}));

            // paletteOptionIndex must be a valid index into these eight entries (0 to 7), or -1 for no
            // selection. Any other value makes JComboBox throw IllegalArgumentException.
            converter.paletteOptionCombo.setSelectedIndex(converter.paletteOptionIndex);

            // Only modes 0 and 3 to 6 enable the palette-generation option. This overrides the
            // disable written in the per-mode blocks; for example, mode 7 ends with it disabled.
            Boolean paletteEnabled = (comboBox.getSelectedIndex() == 0 || comboBox.getSelectedIndex() == 3
                    || comboBox.getSelectedIndex() == 4 || comboBox.getSelectedIndex() == 5 || comboBox.getSelectedIndex() == 6);

            converter.paletteOptionLabel.setEnabled(paletteEnabled);
            converter.paletteOptionCombo.setEnabled(paletteEnabled);
        } else {
            // Modes 11 to 13 are skipped, so they keep the enablement their blocks set. The branch
            // also covers indices such as 20 to 23 and 29, whose blocks already disabled these
            // controls.
            if (comboBox.getSelectedIndex() != 11 && comboBox.getSelectedIndex() != 12 && comboBox.getSelectedIndex() != 13) {
                converter.paletteOptionLabel.setEnabled(false);
                converter.paletteOptionCombo.setEnabled(false);
            }
            converter.paletteOptionLabel.setText("ZX palette");
            // A DefaultComboBoxModel built from an array selects its first item, so the ZX choice
            // goes back to "bright0+bright1" on every mode change. setModel fires no event, so the
            // flags of that first item are set here.
            converter.paletteOptionCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"bright0+bright1", "bright0 only", "bright1 only"}));
            converter.dimPalette = true;
            converter.alternatePalette = true;
        }

        // Colour buttons are visible only for indices up to 10. Their opacity is still set for
        // every button, including hidden ones.
        boolean ecsAGAmode = (comboBox.getSelectedIndex() <= 10);
        // The first matching test in the chain decides each button. For example, in a 16-colour
        // mode buttons 0 to 15 stay opaque and buttons 16 onward are made transparent. When none
        // of the queries matches, every button is opaque.
        for (int i = 0; i < converter.colorButtons.length; i++) {
            converter.colorButtons[i].setVisible(ecsAGAmode);
            // color buttons beyond the mode's palette size are drawn transparent
            if ((converter.is4ColorMode()) && (i >= 4))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.is8ColorMode()) && (i >= 8))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.is16ColorMode()) && (i >= 16))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.is32ColorMode()) && (i >= 32))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.is64ColorMode() || converter.isEhbMode()) && (i >= 64))
                converter.colorButtons[i].setOpaque(false);
            else if ((converter.is128ColorMode()) && (i >= 128))
                converter.colorButtons[i].setOpaque(false);
            else
                converter.colorButtons[i].setOpaque(true);
            // Each button is repainted so that an opacity change shows without waiting for another
            // repaint.
            converter.colorButtons[i].repaint();
        }

        // Stretch is enabled for indices up to 10, RLE for the same range except mode 2, and the
        // diffuse, palette-optimize and turbo checkboxes and the optimize combobox only for mode
        // 0.
        converter.stretchCheckBox.setEnabled(comboBox.getSelectedIndex() <= 10);
        converter.diffuseCheckBox.setEnabled(comboBox.getSelectedIndex() == 0);
        converter.rleCheckBox.setEnabled(comboBox.getSelectedIndex() <= 10 && comboBox.getSelectedIndex() != 2);
        converter.paletteOptimizeCheckBox.setEnabled(comboBox.getSelectedIndex() == 0);
        converter.turboCheckBox.setEnabled(comboBox.getSelectedIndex() == 0);
        converter.optimizeCombo.setEnabled(comboBox.getSelectedIndex() == 0);
    }
}
