/*
 * Subclasses FileProvider unchanged, so all behaviour comes from FileProvider itself.
 */
package info.dataset.apollo.providers;

import android.support.v4.content.FileProvider;

public class VirtualFilesProvider extends FileProvider {
}
