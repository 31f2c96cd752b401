/*
 * Chooses a drawable resource id to show for a file. getIconForFile asks getForFile for a
 * constant. A server platform is checked first, then two fixed negative file ids, then
 * directories, then the media category, and last the file-name extension, looked up in a map built
 * on first use. Each constant carries two resource ids, and the file's cached flag decides which
 * one is returned. Unknown extensions fall back to DEFAULT, so only a null file yields 0.
 */
package com.elrador.constants;

import android.graphics.Bitmap;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.R;

import java.util.HashMap;
import java.util.Map;

public enum IconInfo {
    FOLDER(R.drawable.rb_folder, R.drawable.rb_folder),
    WORD(R.drawable.rb_doc, R.drawable.rb_doc),
    EXCEL(R.drawable.rb_xls, R.drawable.rb_xls),
    POWERPOINT(R.drawable.rb_ppt, R.drawable.rb_ppt),
    IMAGE(R.drawable.rb_jpg, R.drawable.rb_jpg),
    PDF(R.drawable.rb_pdf, R.drawable.rb_pdf),
    TEXT(R.drawable.rb_txt, R.drawable.rb_txt),
    MUSIC(R.drawable.rb_mp3, R.drawable.rb_mp3),
    VIDEO(R.drawable.rb_mp4, R.drawable.rb_mp4),
    MAC(R.drawable.rb_mac, R.drawable.rb_mac),
    LINUX(R.drawable.rb_mac, R.drawable.rb_mac),
    WINDOWS(R.drawable.rb_mac, R.drawable.rb_mac),
    ANDROID(R.drawable.rb_mac, R.drawable.rb_mac),
    DOWNLOADED(R.drawable.rb_all_folders, R.drawable.rb_all_folders),
    DEFAULT(R.drawable.rb_unknown, R.drawable.rb_unknown),
    INTERNAL_SDCARD(R.drawable.rb_device, R.drawable.rb_device),
    EXTERNAL_SDCARD(R.drawable.rb_sdcard, R.drawable.rb_sdcard);

   /**
    * Resource ids picked by getIconForFile: inflated when the file is cached, deflated otherwise;
    * every constant declared here passes the same id for both.
    */
   private int deflated_icon_id = 0;
   private int inflated_icon_id = 0;
   private Bitmap deflated_icon_bitmap = null;
   private Bitmap inflated_icon_bitmap = null;
   /**
    * Extension-to-constant table, keyed by lower-case extension without the dot; built on first
    * use by getForFileName.
    */
   private static Map<String, IconInfo> extMap = null;

   /**
    * The first argument is the inflated (cached) id and the second the deflated one, the reverse
    * of the field order above.
    */
   IconInfo(int inflated_icon_id,
            int deflated_icon_id) {
       this.deflated_icon_id = deflated_icon_id;
       this.inflated_icon_id = inflated_icon_id;
       this.deflated_icon_bitmap = null;
       this.inflated_icon_bitmap = null;
   }

   /**
    * Returns 0 only for a null file, since getForFile otherwise always reaches a constant, at
    * worst DEFAULT.
    */
   static public int getIconForFile(ZumoFile file) {
       final IconInfo info = IconInfo.getForFile(file);
       return (info == null) ? 0 : (file.isFileCached()) ? info.getCachedIcon()
                                                         : info.getUncachedIcon();
    }

    public int getCachedIcon()  {
        return inflated_icon_id;
    }
    public int getUncachedIcon() {
        return deflated_icon_id;
    }

    /**
     * Checks run in a fixed order, so a directory with a set server platform gets a platform icon,
     * and the ids -31 and -32 win over the directory test.
     */
    private static IconInfo getForFile(ZumoFile file) {
        if (file == null) {
            return null;
        } else if (file.hasSetServerPlatform()) {
            return getForServerPlatform(file.getServerPlatform());
        } else if (file.getFileId() == -31L) {
            return IconInfo.INTERNAL_SDCARD;
        } else if (file.getFileId() == -32L) {
            return IconInfo.EXTERNAL_SDCARD;
        } else if (file.isDirectory()) {
            return IconInfo.FOLDER;
        }

        // Only the Music, Video and Photo categories decide the icon here; every other category
        // falls through to the extension lookup.
        switch (file.getCategory())
        {
            case Music:
                return IconInfo.MUSIC;
            case Video:
                return IconInfo.VIDEO;
            case Photo:
                return IconInfo.IMAGE;
            default:
                break;
        }
        return getForFileName(file.getFileName());
    }

    /**
     * Exact, case-sensitive match; any other value, null included, gives WINDOWS.
     */
    private static IconInfo getForServerPlatform(String platform) {
        return ("Mac".equals(platform)) ? IconInfo.MAC :
               ("Linux".equals(platform)) ? IconInfo.LINUX :
               ("Android".equals(platform)) ? IconInfo.ANDROID :
               ("Downloaded".equals(platform)) ? IconInfo.DOWNLOADED :
               IconInfo.WINDOWS;
    }

    private static IconInfo getForFileName(String path) {
        if (extMap == null) {
            initExtMap();
        }

        // Only the text after the last dot counts: "a.tar.PNG" gives "PNG", lower-cased to "png",
        // which maps to IMAGE; a name with no dot gives "", which has no entry and falls to
        // DEFAULT.
        int loc = path.lastIndexOf('.');
        String ext = "";
        if (loc >= 0) {
            ext = path.substring(loc+1);
        }

        IconInfo icon = extMap.get(ext.toLowerCase());
        if (icon == null) {
            icon = DEFAULT;
        }
        return icon;
    }

    private static void initExtMap() {
        if (extMap == null) {
            extMap = new HashMap<String, IconInfo>();
        }
        extMap.put("doc", WORD);
        extMap.put("docx", WORD);
        extMap.put("pages", WORD);
        extMap.put("xls", EXCEL);
        extMap.put("xlsx", EXCEL);
        extMap.put("numbers", EXCEL);
        extMap.put("ppt", POWERPOINT);
        extMap.put("pps", POWERPOINT);
        extMap.put("pptx", POWERPOINT);
        extMap.put("ppsx", POWERPOINT);
        extMap.put("key", POWERPOINT);
        extMap.put("jpg", IMAGE);
        extMap.put("jpeg", IMAGE);
        extMap.put("png", IMAGE);
        extMap.put("gif", IMAGE);
        extMap.put("bmp", IMAGE);
        extMap.put("tiff", IMAGE);
        extMap.put("pdf", PDF);
        extMap.put("txt", TEXT);
        extMap.put("rtf", TEXT);
        extMap.put("mp3", MUSIC);
        extMap.put("m4a", MUSIC);
        extMap.put("mp4", VIDEO);
        extMap.put("m4v", VIDEO);
        extMap.put("mov", VIDEO);
        extMap.put("3gp", VIDEO);
    }
}
