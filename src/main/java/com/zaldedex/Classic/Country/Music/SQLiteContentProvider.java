/*
 * Abstract ContentProvider base that keeps a separate Boolean flag for each thread in a
 * ThreadLocal.
 */
package com.zaldedex.Classic.Country.Music;

import android.content.ContentProvider;

	public abstract class SQLiteContentProvider extends ContentProvider {

		private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
