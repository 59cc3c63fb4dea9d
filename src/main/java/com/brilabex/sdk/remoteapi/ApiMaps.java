package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.model.Position;
import com.brilabex.sdk.remoteapi.model.Rectangle;

/**
 * Methods to control maps.
 *
 */
public class ApiMaps {

	/**
	 * Holds only static calls and is never instantiated.
	 */
	private ApiMaps() {
	}

	/**
	 * Loads the geofile from specified file.
	 *
	 * @param path        Path to the geo file.
	 * @param geoFileName Geo file name to be loaded.
	 * @param geoFileType Type of the geo file
	 *
	 * @throws GeneralException
	 */
	public static void loadGeoFile(String path, String geoFileName, int geoFileType) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().g1(path, geoFileName, geoFileType);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply != null && reply.containsKey("exception")) {
			// A null reply counts as success; only a reply with an "exception" key fails.
			throw new GeneralException(reply);
		}
	}

	/**
	 * Shows the center of map on defined coordinates
	 *
	 * @param position Geographic position center of the map
	 * @param iSqKm    Value defines zoom of map.
	 * @param iShow    Defines what is shown at the position.
	 *
	 * @throws GeneralException
	 *
	 * @see Position
	 */
	public static void showCoordinatesOnMap(Position position, int iSqKm, int iShow) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// The position travels as the int array from Position.toArray; iSqKm sets the zoom and
			// iShow what is shown there.
			reply = Api.getInstance().getService().O0(position.toArray(), iSqKm, iShow);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Shows part of map given by rectangle on screen.
	 *
	 * @param rectangle Containing geographic coordinates in integer format.
	 * @param iSqKm     Defines zoom of the map
	 *
	 * @throws GeneralException
	 *
	 * @see Rectangle
	 */
	public static void showRectangleOnMap(Rectangle rectangle, int iSqKm) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// The rectangle is sent as the int array from Rectangle.toArray.
			reply = Api.getInstance().getService().f1(rectangle.toArray(), iSqKm);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Change actually running map (country) to selected new one.
	 *
	 * @param strLocationDescription	Map country code
	 * @param iChangeHomeZone				Defines if change map with or without home zone.
	 *
	 * @throws GeneralException
	 */
	public static void switchMap(String strLocationDescription, int iChangeHomeZone) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().q0(strLocationDescription, iChangeHomeZone);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply != null && reply.containsKey("exception")) {
			// As with the geo file calls, a null reply is treated as success.
			throw new GeneralException(reply);
		}
	}

	/**
	 * Unloads specified geo file
	 *
	 * @param geoFileName Geo file name to be unloaded
	 * @param geoFileType Type of the geo file
	 *
	 * @throws GeneralException
	 */
	public static void unloadGeoFile(String geoFileName, int geoFileType) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// The name and type pick the file to unload; a null name instead unloads every file of
			// the type, as unloadGeoFiles does.
			reply = Api.getInstance().getService().f0(geoFileName, geoFileType);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply != null && reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Unloads all geo files of the given type.
	 *
	 * @param type Type of geo files to be unloaded.
	 * @throws GeneralException
	 */
	public static void unloadGeoFiles(int type) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// A null file name unloads all files of the type
			reply = Api.getInstance().getService().f0(null, type);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply != null && reply.containsKey("exception")) {
			// Uses the same null-tolerant check as unloadGeoFile.
			throw new GeneralException(reply);
		}
	}
}
