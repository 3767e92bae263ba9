/*
 * File chooser filter that shows directories and files whose name ends in .pal, compared
 * case-insensitively.
 */
package app;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class PalFileFilter extends FileFilter {
  PalFileFilter(HAM_convert converter) {
  }

  @Override
  public final boolean accept(File f) {
    // Directories are accepted so the user can still move between folders.
    if (!f.getName().toLowerCase().endsWith(".pal") && !f.isDirectory()) {
      return false;
    }

    return true;
  }

  @Override
  public final String getDescription() {
    return "JASC Palette (PAL)";
  }
}
