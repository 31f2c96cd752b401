package com.elrador.droid.utils;

import com.elrador.utils.FormatHelper;

/**
 * This is a Android version of FormatHelper.
 */
public class LocalizedFormatHelper extends FormatHelper {
}
