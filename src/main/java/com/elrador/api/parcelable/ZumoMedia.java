/*
 * Combines Parcelable with ZumoMediaBase into one type for media objects.
 */
package com.elrador.api.parcelable;

import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoMediaBase;

public interface ZumoMedia extends Parcelable, ZumoMediaBase {
}
