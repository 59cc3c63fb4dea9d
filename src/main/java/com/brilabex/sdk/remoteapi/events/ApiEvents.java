/*
 * Integer codes for the events the service sends, grouped by range. 1010 marks the app start, 1100
 * to 1111 cover exit and route progress, and 1150 to 1153 cover menus. 1160 to 1161 cover language
 * and orientation, 1170 to 1173 cover warnings, and 1180 to 1182 cover border and speed. 1190 to
 * 1195 cover map clicks, and 2000 is the callback event. Codes are compared by value, so each code
 * must stay unique.
 */
package com.brilabex.sdk.remoteapi.events;

/**
 * Contains list of all event codes sent by the service.
 */

public class ApiEvents {

	public static final int EVENT_APP_STARTED = 1010;

	/**
	 * Route and session codes run from 1100 to 1111 with no 1104.
	 */
	public static final int EVENT_APP_EXIT = 1100;
	public static final int EVENT_ROUTE_USERCANCEL = 1101;
	public static final int EVENT_WAIPOINT_VISITED = 1102;
	public static final int EVENT_ROUTE_FINISH = 1103;
	public static final int EVENT_ROUTE_COMPUTED = 1105;
	public static final int EVENT_OFF_ROUTE = 1106;
	public static final int EVENT_OPTIMIZATION_FINISHED = 1107;
	public static final int EVENT_ITINERARY_CHANGED = 1108;
	public static final int EVENT_ITINERARY_WARNING = 1109;
	public static final int EVENT_OFF_ROUTE_EXT = 1110;
	public static final int EVENT_OFF_ROUTE_PRECOMPUTED = 1111;

	public static final int EVENT_CHANGE_LANGUAGE = 1160;

	/**
	 * Indicates that user changed the orientation.
	 */
	@Deprecated
	public static final int EVENT_CHANGE_ORIENTATION = 1161;
	/**
	 * These constants are not listed in numeric order, since the radar code 1170 sits below the
	 * POI code 1171.
	 */
	public static final int EVENT_POI_WARNING = 1171;
	public static final int EVENT_RADAR_WARNING = 1170;

	public static final int EVENT_GEOFENCE = 1172;
	public static final int EVENT_RESTRICTED_ROAD = 1173;

	public static final int BITMAP_CLICK = 1190;
	public static final int EVENT_POI_CLICK = 1191;
	public static final int EVENT_WAYPOINT_CLICKED = 1192;
	public static final int EVENT_SHARE_POSITION = 1193;
	public static final int EVENT_BROWSE_MAP_EXIT = 1194;
	public static final int EVENT_WAYPOINT_MARKED_AS_VISITED = 1195;

	/**
	 * This is the only code outside the 1000 to 1199 range.
	 */
	public static final int EVENT_CALLBACK = 2000;

	public static final int EVENT_MAIN_MENU = 1150;
	public static final int EVENT_CONTEXT_MENU = 1151;
	public static final int EVENT_EXIT_MENU = 1152;
	public static final int EVENT_CUSTOM_MENU = 1153;

	public static final int EVENT_BORDER_CROSSING = 1180;
	public static final int EVENT_SPEED_EXCEEDING = 1181;
	public static final int EVENT_SPEED_LIMIT_CHANGED = 1182;
}
