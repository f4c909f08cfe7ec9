/*
 * Wraps a File as a resource by handing it to FileResourceBase.
 */
package app.jalnetec;

import java.io.File;

import resource.FileResourceBase;

public class FileResource extends FileResourceBase {

  public FileResource(File file) {
    super(file);
  }
}
