package com.dorteren.pulsar;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and the files whose name ends with the extension, in any case.
 */
class ExtensionFileFilter extends FileFilter {
  private final String extension;
  private String description;

  ExtensionFileFilter(String extension) {
    this.extension = extension;
  }

  public boolean accept(File f) {
    return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
