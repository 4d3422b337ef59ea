/*
 * Holds an empty Callback interface inside an otherwise empty class.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.verify;

public class VerifyContract {

	public static interface Callback {

	}
}
