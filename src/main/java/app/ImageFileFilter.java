/*
 * A Swing chooser filter that lists folders and files whose names end in .png, .jpg, .jpeg or
 * .gif; only the ending is checked, never the content.
 */
package app;

import java.io.File;
import javax.swing.filechooser.FileFilter;

class ImageFileFilter extends FileFilter {
  ImageFileFilter(HAM_convert converter) {
  }

  @Override
  public final boolean accept(File f) {
    // Directories pass so the chooser can navigate; case is ignored, e.g. "A.PNG".
    String name = f.getName().toLowerCase();
    // A name such as "pic.png.txt" fails, because only the last characters count.
    if (!name.endsWith(".png") && !name.endsWith(".jpg") && !name.endsWith(".jpeg") && !name.endsWith(".gif") && !f.isDirectory()) {
      return false;
    }

    return true;
  }

  @Override
  public final String getDescription() {
    return "Images (PNG, JPG, GIF)";
  }
}
