package com.ixteno;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups that a screen starts from its "Track info" menu item and
 * keeps in one field. A cancelled lookup calls nothing back: AsyncTask then skips onPostExecute.
 *
 * @param <P> what the lookup reads: a URL or an asset's file descriptor
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {
}
