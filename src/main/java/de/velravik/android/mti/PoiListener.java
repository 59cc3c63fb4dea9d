package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * POI callbacks. onPoiClicked is a push event whose String id names the item, and it is not a
 * request id. The other methods echo int request ids.
 */
@Keep
public interface PoiListener
{
	/**
	 * onPoiClicked
	 * @param layer String
	 * @param id String
	 */
	void onPoiClicked(final String layer, final String id);

	/**
	 * addPoiItemResult
	 * @param id int
	 * @param result ApiError
	 */
	void addPoiItemResult(final int id, final ApiError result);
	/**
	 * addPoiLayerResult
	 * @param id int
	 * @param result ApiError
	 */
	void addPoiLayerResult(final int id, final ApiError result);
	/**
	 * deletePoiItemResult
	 * @param id int
	 * @param deleted_items int
	 * @param result ApiError
	 */
	void deletePoiItemResult(final int id, final int deleted_items, final ApiError result);
	/**
	 * deletePoiLayerResult
	 * @param id int
	 * @param result ApiError
	 */
	void deletePoiLayerResult(final int id, final ApiError result);
	/**
	 * deleteAllPoiLayerResult
	 * @param id int
	 * @param result ApiError
	 */
	void deleteAllPoiLayerResult(final int id, final ApiError result);
	/**
	 * showPoiLayerResult
	 * @param id int
	 * @param result ApiError
	 */
	void showPoiLayerResult(final int id, final ApiError result);
}
