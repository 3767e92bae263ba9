/*
 * Adds nothing to ImageFileFilter, so the batch chooser accepts exactly the same files and
 * folders.
 */
package app;

/**
 * The batch list takes the same image files as the single conversion.
 */
final class BatchFileFilter extends ImageFileFilter {
  BatchFileFilter(HAM_convert converter) {
    super(converter);
  }
}
