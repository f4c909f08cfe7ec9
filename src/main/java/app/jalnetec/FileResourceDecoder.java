/*
 * Decoder that accepts every File and returns a resource holding that same File, with no decoding
 * done. Width, height and options are ignored. The interface methods only forward to handlesFile
 * and decodeFile.
 */
package app.jalnetec;

import engine.Resource;

import java.io.File;

import load.LoadOptions;
import load.ResourceDecoder;

public class FileResourceDecoder implements ResourceDecoder<File, File> {

  @Override
  public boolean handles(File data, LoadOptions options) {
    return handlesFile(data, options);
  }

  @Override
  public Resource<File> decode(File data, int width, int height, LoadOptions options) {
    return decodeFile(data, width, height, options);
  }

  public boolean handlesFile(File file, LoadOptions options) {
    return true;
  }

  public Resource<File> decodeFile(File file, int width, int height,
      LoadOptions options) {
    return new FileResource(file);
  }
}
