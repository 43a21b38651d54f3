package com.velvifen.catalog;

/**
 * Contains constants referring to the master catalog
 */

public class MasterCatalog {

	/**
	 * Namespace of every catalog root element. Changing it stops XML written earlier from binding.
	 */
	public static final String NS = "http://photo-vault.example/catalog";
}
