/*
 * Exposes the map-receive permission name as a nested string constant.
 */
package com.fenlatec.sg.traffic.incidents;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.fenlatec.sg.traffic.incidents.MAPS_RECEIVE";
	}
}
