/*
 * Holds a user latitude, longitude and maximum distance, set once by the constructor and never
 * changed afterwards, read back through getters.
 */
package com.fenlatec.sg.traffic.incidents;

public class LocationCriteria {
	private double mLat;
	private double mLong;
	private float max_distance;
	
	public double getUserLatitude(){
		return mLat;
	}
	public double getUserLongtitude(){
		return mLong;
	}
	public float get_max_distance_criterion(){
		return max_distance;
	}
	public LocationCriteria(double aLat, double aLong, float a_max_distance){
		mLat=aLat;
		mLong=aLong;
		max_distance=a_max_distance;
	}
}
