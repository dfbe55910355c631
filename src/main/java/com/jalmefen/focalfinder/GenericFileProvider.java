/*
 * Adds no behaviour to the support library's FileProvider, which it extends.
 */
package com.jalmefen.focalfinder;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
	
}
