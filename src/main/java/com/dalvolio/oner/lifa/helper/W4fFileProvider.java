/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.dalvolio.oner.lifa.helper;

import androidx.core.content.FileProvider;

public class W4fFileProvider extends FileProvider {
}
