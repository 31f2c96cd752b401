/*
 * Chooses and shows an empty-content or error state for a file list view, keyed by negative
 * integer codes. Three static tables map each code to an icon, a header string and a body string.
 * Callers either pass a code or let getContentErrorCode derive one from service, network and
 * server state and the file category. displayErrorScreen then shows either a dismissible
 * connection banner for codes -20 and -21 or the orientation-specific empty view filled from the
 * tables. The banner's dismissed flag lives in a shared preference, so every banner listening to
 * it hides or reappears together.
 */
package com.elrador.droid.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.adapters.files.FileListAdapter;
import com.elrador.local.server.LocalServer;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class ContentErrors {
    private static final String TAG = ContentErrors.class.getSimpleName();

    /**
     * Maps each code to a drawable. It shares its keys with the two tables below, so a new code
     * must be added to all three. Codes -22 and -23 use the same image but differ in header and
     * body text.
     */
    private static final SparseIntArray mError2ImgId = new SparseIntArray();

    private static final SparseIntArray mError2HeaderId = new SparseIntArray();

    private static final SparseIntArray mError2BodyId = new SparseIntArray();

    static {
        mError2ImgId.put(-1, R.drawable.content_error_service);
        mError2ImgId.put(-10, R.drawable.content_error_usb);
        mError2ImgId.put(-11, R.drawable.content_error_no_files);
        mError2ImgId.put(-12, R.drawable.content_error_no_photos);
        mError2ImgId.put(-13, R.drawable.content_error_no_videos);
        mError2ImgId.put(-14, R.drawable.content_error_no_music);
        mError2ImgId.put(-20, R.drawable.content_error_no_network);
        mError2ImgId.put(-21, R.drawable.content_error_server_offline);
        mError2ImgId.put(-22, R.drawable.content_error_empty_folder);
        mError2ImgId.put(-23, R.drawable.content_error_empty_folder);
        mError2ImgId.put(-24, R.drawable.content_error_no_downloads);
        mError2HeaderId.put(-1, R.string.error_service_header);
        mError2HeaderId.put(-10, R.string.error_usb_header);
        mError2HeaderId.put(-11, R.string.error_no_files_header);
        mError2HeaderId.put(-12, R.string.error_no_photos_header);
        mError2HeaderId.put(-13, R.string.error_no_videos_header);
        mError2HeaderId.put(-14, R.string.error_no_music_header);
        mError2HeaderId.put(-20, R.string.error_no_network_header);
        mError2HeaderId.put(-21, R.string.error_server_offline_header);
        mError2HeaderId.put(-22, R.string.error_root_empty_header);
        mError2HeaderId.put(-23, R.string.error_empty_header);
        mError2HeaderId.put(-24, R.string.error_no_downloads_header);

        mError2BodyId.put(-1, R.string.error_service_body);
        mError2BodyId.put(-10, R.string.error_usb_body);
        mError2BodyId.put(-11, R.string.error_no_files_body);
        mError2BodyId.put(-12, R.string.error_no_photos_body);
        mError2BodyId.put(-13, R.string.error_no_videos_body);
        mError2BodyId.put(-14, R.string.error_no_music_body);
        mError2BodyId.put(-20, R.string.error_no_network_body);
        mError2BodyId.put(-21, R.string.error_server_offline_body);
        mError2BodyId.put(-22, R.string.error_root_empty_body);
        mError2BodyId.put(-23, R.string.error_empty_body);
        mError2BodyId.put(-24, R.string.error_no_downloads_body);
    }

    /**
     * Skips detection and always shows code -10, which the tables map to the USB resources, with
     * no adapter and onDevSelected false.
     */
    public static void displayUsbErrorScreen(ViewGroup contentView, FileCategory fileCategory,
            String serverId, int screenOrientation) {
        displayErrorScreen(contentView, fileCategory, serverId, screenOrientation, null, false,
                -10);
    }

    /**
     * The three short overloads differ only in which of adapter and onDevSelected they supply; the
     * missing ones default to null and false.
     */
    public static void displayErrorScreen(ViewGroup contentView, FileCategory fileCategory,
            String serverId, int screenOrientation) {
        findErrorCodeAnddisplayErrorScreen(contentView, fileCategory, serverId, screenOrientation,
                null, false);
    }

    public static void displayErrorScreen(ViewGroup contentView, FileCategory fileCategory,
            String serverId, int screenOrientation, boolean onDevSelected) {
        findErrorCodeAnddisplayErrorScreen(contentView, fileCategory, serverId, screenOrientation,
                null, onDevSelected);
    }

    public static void displayErrorScreen(ViewGroup contentView, FileCategory fileCategory,
            String serverId, int screenOrientation, FileListAdapter currentAdapter) {
        findErrorCodeAnddisplayErrorScreen(contentView, fileCategory, serverId, screenOrientation,
                currentAdapter, false);
    }

    /**
     * Derives the code first and then reuses the explicit-code path, so code detection and display
     * stay separate.
     */
    private static void findErrorCodeAnddisplayErrorScreen(ViewGroup contentView,
            FileCategory fileCategory, String serverId, int screenOrientation,
            FileListAdapter currentAdapter, boolean onDevSelected) {
        int errorCode = getContentErrorCode(serverId, fileCategory, currentAdapter, onDevSelected);

        displayErrorScreen(contentView, fileCategory, serverId, screenOrientation, currentAdapter,
                onDevSelected, errorCode);
    }

    public static void displayErrorScreen(ViewGroup contentView, FileCategory fileCategory,
            String serverId, int screenOrientation, FileListAdapter currentAdapter,
            boolean onDevSelected, int errorCode) {
        // Passes a count of 0, which makes code -21 use the fixed offline banner text rather than
        // the plural string.
        displayErrorScreen(contentView, fileCategory, serverId, screenOrientation, currentAdapter,
               onDevSelected, errorCode, 0);
    }

    public static void displayErrorScreen(ViewGroup contentView, FileCategory fileCategory,
            String serverId, int screenOrientation, FileListAdapter currentAdapter,
            boolean onDevSelected, int errorCode, int count) {

        // Codes -20 and -21 try the banner first. The method returns early only if all three
        // banner views exist; otherwise it logs and falls through to the table-driven empty view.
        if (errorCode == -20 || errorCode == -21) {
            final View notificationBar = contentView.findViewById(R.id.connection_status_banner);
            TextView errorText = (TextView) contentView.findViewById(R.id.connection_status_text);
            ImageView closeButton = (ImageView) contentView
                .findViewById(R.id.connection_status_cancel);
            if (notificationBar != null && errorText != null && closeButton != null) {

              if (errorCode == -20) {
                errorText.setText(R.string.banner_no_network);
              } else if (errorCode == -21) {
                if(count > 0) {
                  Resources res = contentView.getResources();
                  // count both selects the plural form and fills the format argument, so a count
                  // of 3 yields the plural message with 3 inserted.
                  errorText.setText(res.getQuantityString(R.plurals.servers_offline_count, count, count));
                } else {
                  errorText.setText(R.string.banner_server_offline);
                }
              }

              // The dismissal flag is stored in one app-wide private preference file, so
              // dismissing the banner on one screen affects every screen that shows it.
              final SharedPreferences pref = contentView.getContext().getApplicationContext()
                        .getSharedPreferences("motocast_connection_status", Context.MODE_PRIVATE);
              boolean isDismissed = false;
              if (pref != null) {
                  isDismissed = pref.getBoolean("is_dismissed", false);
              }

              // Show the banner by default; if the user has explicitly
              // dismissed it, it is set to GONE by the listeners below
              if (!isDismissed && (errorCode == -20 || errorCode == -21)) {
                notificationBar.setVisibility(View.VISIBLE);
                // bringToFront keeps the banner drawn above its sibling content views.
                notificationBar.bringToFront();
              }
              // A weak reference keeps the click listener and the preference listener from holding
              // the banner view alive.
              final WeakReference<View> bannerRef = new WeakReference<View>(notificationBar);
              // The click hides only this banner directly. Other banners react through their
              // preference listeners once commit writes the flag.
              closeButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      try {
                          View banner = (View) bannerRef.get();
                          if (banner != null) {
                              banner.setVisibility(View.GONE);
                          }

                          if (pref != null) {
                              SharedPreferences.Editor editor = pref.edit();
                              editor.putBoolean("is_dismissed", true);
                              editor.commit();
                          }
                      } catch (final Exception e) {
                          // ignored
                      }
                  }
              });
              // Runs on a change to any key in this preference file and reapplies the current
              // flag, so clearing is_dismissed elsewhere makes the banner visible again.
              final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                      try {
                          View banner = (View) bannerRef.get();
                          if (banner != null) {
                            boolean pref_dismissed = pref.getBoolean("is_dismissed", false);
                            if (pref_dismissed) {
                                banner.setVisibility(View.GONE);
                            } else {
                                banner.setVisibility(View.VISIBLE);
                                banner.bringToFront();
                            }
                          }
                      } catch (final Exception e) {
                          // ignored
                      }
                  }
                };
              // Preferences keep listeners only weakly, so the banner view holds this one strongly
              // for as long as the banner exists.
              notificationBar.setTag(R.id.connection_status_banner, listener);
              // Each call registers a fresh listener and stores it on the banner's tag, replacing
              // the one stored by an earlier call.
              pref.registerOnSharedPreferenceChangeListener(listener);

              // Returning here leaves the full-screen empty views untouched while the banner is in
              // use.
              return;
            } else {
              Log.e(TAG, "Counld not find the connection_status_banner view in the layout!");
            }
        }

        // The Other category with code -11 shows a separate type_not_supported view instead of the
        // table-driven one. Its findViewById result is used directly, so the layout must contain
        // that view.
        if (fileCategory == FileCategory.Other && errorCode == -11) {
            contentView.findViewById(R.id.type_not_supported).setVisibility(View.VISIBLE);
        } else {
            View errorView = null;
            View viewToHide = null;
            // A value of -1 uses only content_empty. For landscape or portrait, the
            // orientation-specific view is preferred and the generic one is hidden; if the layout
            // lacks it, the generic view is used and the opposite-orientation view is hidden. Any
            // other value, such as ORIENTATION_UNDEFINED, leaves both views null, so nothing is
            // shown.
            if (screenOrientation == -1) {
                errorView = contentView.findViewById(R.id.content_empty);
            } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                errorView = contentView.findViewById(R.id.content_empty_land);
                if (errorView == null) {
                    viewToHide = contentView.findViewById(R.id.content_empty_port);
                    errorView = contentView.findViewById(R.id.content_empty);
                } else {
                    viewToHide = contentView.findViewById(R.id.content_empty);
                }
            } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                errorView = contentView.findViewById(R.id.content_empty_port);
                if (errorView == null) {
                    viewToHide = contentView.findViewById(R.id.content_empty_land);
                    errorView = contentView.findViewById(R.id.content_empty);
                } else {
                    viewToHide = contentView.findViewById(R.id.content_empty);
                }
            }

            if (viewToHide != null) {
                viewToHide.setVisibility(View.GONE);
            }
            if (errorView != null) {
                ImageView icon = (ImageView) errorView
                        .findViewById(R.id.content_empty_icon);
                if (icon != null) {
                    // A code that is absent from the tables makes SparseIntArray.get return 0 for
                    // the icon, header and body alike.
                    icon.setImageResource(mError2ImgId.get(errorCode));
                }

                TextView headerText = (TextView) errorView
                        .findViewById(R.id.content_empty_header);
                if (headerText != null) {
                    headerText.setText(mError2HeaderId.get(errorCode));
                }

                TextView bodyText = (TextView) errorView
                        .findViewById(R.id.content_empty_message);
                if (bodyText != null) {
                    bodyText.setText(mError2BodyId.get(errorCode));
                }

                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirrors the view selection in displayErrorScreen but sets the chosen views to GONE; the
     * connection banner is not touched. errorView is used without a check, so screenOrientation
     * must be -1 or a portrait/landscape value the layout supports.
     */
    public static void hideErrorScreen(ViewGroup contentView, int screenOrientation) {
        View errorView = null;
        View viewToHide = null;
        if (screenOrientation == -1) {
            errorView = contentView.findViewById(R.id.content_empty);
        } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            errorView = contentView.findViewById(R.id.content_empty_land);
            if (errorView == null) {
                viewToHide = contentView.findViewById(R.id.content_empty_port);
                errorView = contentView.findViewById(R.id.content_empty);
            } else {
                viewToHide = contentView.findViewById(R.id.content_empty);
            }
        } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            errorView = contentView.findViewById(R.id.content_empty_port);
            if (errorView == null) {
                viewToHide = contentView.findViewById(R.id.content_empty_land);
                errorView = contentView.findViewById(R.id.content_empty);
            } else {
                viewToHide = contentView.findViewById(R.id.content_empty);
            }
        }
        if (viewToHide != null) {
            viewToHide.setVisibility(View.GONE);
        }
        errorView.setVisibility(View.GONE);
    }

    /**
     * Checks conditions in priority order. If the service is not running, the result is -1
     * whatever else holds. Local content maps the category to -12, -13, -14 or -11 with no network
     * check. The empty server id with Music checks server visibility and the network. Otherwise,
     * an offline device gives -20, an offline remote server gives -21, and anything else gives the
     * category code. Example: an online remote server, category Other and an adapter at the root
     * give -11, which is then replaced by -22.
     */
    public static int getContentErrorCode(String serverId, FileCategory fileCategory,
            FileListAdapter currentAdapter, boolean onDevSelected) {
        int noElradorContent;
        if (isZumoServiceRunning() == false) {
            noElradorContent = -1;
        } else if (LocalContent.isLocal(serverId)) {
            if (fileCategory == FileCategory.Photo) {
                noElradorContent = -12;
            } else if (fileCategory == FileCategory.Video) {
                noElradorContent = -13;
            } else if (fileCategory == FileCategory.Music) {
                noElradorContent = -14;
            } else {
                noElradorContent = -11;
            }
        } else if ("".equals(serverId)
                && fileCategory == FileCategory.Music) {
            // All Servers

            if (areAllServersHidden()) {
              // When every local server is hidden, the music code is returned before any network
              // check, so being offline does not produce -20 on this path.
              noElradorContent = -14;
            } else {
              if (isOnline() == false) {
                  noElradorContent = -20;
              } else {
                  // Example: with at least one visible server and the device online, onDevSelected
                  // true gives -24 (the no-downloads resources) and false gives -14.
                  noElradorContent = onDevSelected ? -24 : -14;
              }
            }

        } else if (isOnline() == false) {
            noElradorContent = -20;
        } else {
            if (isRemoteServerOnline(serverId) == false) {
                noElradorContent = -21;
            } else {
                if (fileCategory == FileCategory.Music) {
                    noElradorContent = -14;
                } else if (fileCategory == FileCategory.Photo) {
                    noElradorContent = -12;
                } else if (fileCategory == FileCategory.Video) {
                    noElradorContent = -13;
                } else {
                    noElradorContent = -11;
                    if (currentAdapter != null
                            && ZumoFile.isRoot(currentAdapter.getCurrentDirectory())) {
                        noElradorContent = -22;
                    }
                }
            }

        }
        return noElradorContent;
    }

    /**
     * An empty server collection leaves the flag true and counts as all servers hidden.
     */
    private static boolean areAllServersHidden() {
      boolean allServersHidden = true;
      Collection<LocalServer> servers = LocalServer.getLocalServers();
      for (LocalServer curServer : servers) {
        if (curServer.getServerInfo().isVisible()) {
          allServersHidden = false;
          break;
        }
      }
      return allServersHidden;
    }

    private static boolean isOnline() {
        return ZumoDroid.isOnline();
    }

    private static boolean isRemoteServerOnline(String serverId) {
        boolean isOnline;
        // Local ids count as online without querying LocalServer.
        if (LocalContent.isLocal(serverId)) {
            isOnline = true;
        } else {
            isOnline = LocalServer.isServerOnline(serverId);
        }
        return isOnline;
    }

    /**
     * Asks ActivityManager for running services with Integer.MAX_VALUE as the limit and matches
     * the service class name exactly. A false result makes getContentErrorCode return -1.
     */
    private static boolean isZumoServiceRunning() {
        ActivityManager manager = (ActivityManager) ZumoDroid.getInstance().getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if ("com.elrador.droid.services.ZumoService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
