/*
 * Constants naming the styles of notification a transfer can use.
 */
package com.elrador.constants;

public enum TransferNotificationType {
    DEFAULT, PROGRESSBAR, MUSIC, PHOTOGALLERY, FILEMANAGER
}
