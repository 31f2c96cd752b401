package com.elrador.droid.utils;

import android.content.ContentResolver;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/***
 * This is a wrapper class for the checkin facility. It uses CheckinEvent or,
 * if that is not available, CheckinLog through reflection.
 */
public class CheckinEvent {
	private static final String TAG = CheckinEvent.class.getSimpleName();

	/**
	 * Exactly one mode is set up: a CheckinEvent instance with mPublish, or a text log (mTag,
	 * mLog, mLogEvent) for Checkin.logEvent. If neither class loads, all stay null and publish
	 * does nothing.
	 */
	private Object mCheckinEvent = null;
	private Class<?> mCheckinEventClass = null;
	private Method mSetValue1 = null;
	private Method mSetValue2 = null;
	private Method mSetValue3 = null;
	private Method mSetValue4 = null;
	private Method mSetValue5 = null;
	private Method mSetValue6 = null;
	private Method mSetValue7 = null;
	private Method mSetValue8 = null;
	private Method mSetValue9 = null;
	private Method mSetValue10 = null;
	private Method mSetValue11 = null;
	private Method mSetValue12 = null;
	private Method mSetValue13 = null;
	private Method mSetValue14 = null;
	private Method mPublish = null;
	private Method mAddSegment = null;
	private Class<?> mCheckinLogClass = null;
	private Method mLogEvent = null;

	private StringBuffer mLog = null;
	private String mTag = null;
	private ArrayList<Segment> mSegments = null;

	/**
	 * This constructor initializes flavors of the class so the exceptions do not
	 * have to be handled by the calling class
	 *
	 * @param tag
	 *            checkin tag
	 * @param id
	 *            application id
	 * @param version
	 *            application version
	 */
	public CheckinEvent(String tag, String id, String version) {
		try {
			mCheckinEventClass = Class.forName("com.motorola.android.provider.CheckinEvent");
		} catch (ClassNotFoundException e) {
			// ignore
		}
		try {
			// Checkin is looked up only when CheckinEvent is absent, so CheckinEvent wins whenever
			// both exist.
			if (mCheckinEventClass == null) {
				mCheckinLogClass = Class.forName("com.motorola.android.provider.Checkin");
			}
		} catch (ClassNotFoundException e) {
			Log.i(TAG, "Both of classes, CheckinEvent and CheckinLog, are not found");
		}

		try {
			if (mCheckinEventClass != null) {
				mPublish = mCheckinEventClass.getMethod("publish", Object.class);
				Constructor<?> ctor = mCheckinEventClass.getConstructor(String.class, String.class,
						String.class);
				mCheckinEvent = ctor.newInstance(tag, id, version);
			} else if (mCheckinLogClass != null) {
				mLogEvent = mCheckinLogClass.getMethod("logEvent", ContentResolver.class,
						String.class, String.class);
				mTag = tag;
				mLog = new StringBuffer();
				// The log starts as "[id=<id>;ver=<version>" and publish closes it; id "a" and
				// version "2" send "[id=a;ver=2;]".
				mLog.append("[").append("id=").append(id).append(";").append("ver=").append(version);

			}

		} catch (Throwable t) {
			// Catching Throwable keeps reflection failures away from the caller; publish checks
			// both the instance and the method, so a half-built object stays a no-op.
			Log.e(TAG, "Error constructing class ", t);
		}
	}

	/**
	 * This constructor initializes flavors of the class so the exceptions do not
	 * have to be handled by the calling class
	 *
	 * @param tag
	 *            checkin tag
	 * @param id
	 *            application id
	 * @param version
	 *            application version
	 * @param time
	 *            time to be set
	 */
	public CheckinEvent(String tag, String id, String version, long time) {
		try {
			mCheckinEventClass = Class.forName("com.motorola.android.provider.CheckinEvent");
		} catch (ClassNotFoundException e) {
			// ignore
		}

		try {
			if (mCheckinEventClass == null) {
				mCheckinLogClass = Class.forName("com.motorola.android.provider.Checkin");
			}
		} catch (ClassNotFoundException e) {
			Log.i(TAG, "Both of classes, CheckinEvent and CheckinLog, are not found");
		}

		try {
			if (mCheckinEventClass != null) {
				mPublish = mCheckinEventClass.getMethod("publish", Object.class);
				Constructor<?> ctor = mCheckinEventClass.getConstructor(String.class, String.class,
						String.class, long.class);
				// Same as the three-argument constructor plus the time; the fallback log gains
				// ";time=<time>".
				mCheckinEvent = ctor.newInstance(tag, id, version, time);
			} else if (mCheckinLogClass != null) {
				mLogEvent = mCheckinLogClass.getMethod("logEvent", ContentResolver.class,
						String.class, String.class);
				mTag = tag;
				mLog = new StringBuffer();
				mLog.append("[").append("id=").append(id).append(";").append("ver=").append(version)
						.append(";").append("time=").append(time);

			}

		} catch (Throwable t) {
			Log.e(TAG, "Error getting CheckinEvent class", t);
		}
	}

	/**
	 * Call to publish the built event
	 *
	 */
	public final void publish(ContentResolver cr) {

		if (mCheckinEvent != null && mPublish != null) {
			try {
				mPublish.invoke(mCheckinEvent, cr);
			} catch (Exception e) {
				Log.e(TAG, "Error invoking CheckinEvent.publish", e);
			}
		} else if (mLogEvent != null && mLog != null) {
			// Each call appends ";]" and all segments to the same buffer, so a second publish
			// sends them twice.
			mLog.append(";]");
			// Segments follow the closing ";]"; with mSegments null only the header is sent.
			if (mSegments != null) {
				for (Segment s : mSegments) {
					mLog.append(s.getSegmentString());
				}
			}
			try {
				// Passing the Class as receiver works only if logEvent is static, since
				// Method.invoke ignores the receiver for static methods.
				mLogEvent.invoke(mCheckinLogClass, cr, mTag, mLog.toString());
			} catch (Exception e) {
				Log.e(TAG, "Error invoking CheckinLog.logEvent", e);
			}
		}
	}
}
