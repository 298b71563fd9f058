/*
 * An empty FileProvider subclass that inherits all of its file-sharing behaviour unchanged.
 */
package bd.b12.shop;

import androidx.core.content.FileProvider;

public final class B12FileProvider extends FileProvider {}
