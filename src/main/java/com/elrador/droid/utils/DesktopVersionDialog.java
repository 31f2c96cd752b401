/*
 * Checks the visible desktop servers off the main thread and, if any of them lacks API version
 * 1.2, shows a non-cancelable alert listing their names in bold. showIfNeeded runs
 * getOutdatedServers in an AsyncTask's background step and builds the dialog in onPostExecute on
 * the main thread, so the context passed in must be able to host a dialog.
 */
package com.elrador.droid.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.droid.R;
import com.elrador.droid.services.IZumoService;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays an alert dialog listing the visible desktop servers that do not
 * support API version 1.2, if there are any.
 */
public class DesktopVersionDialog
{
    public static void showIfNeeded(final Context context, final IZumoService service)
    {
        new AsyncTask<Void,Void,List<LocalServerStatus>>() {
            @Override
            protected List<LocalServerStatus> doInBackground(Void... params) {
                return getOutdatedServers(context, service);
            }

            @Override
            protected void onPostExecute(List<LocalServerStatus> outdatedServers) {
                // Nothing is shown when every visible server supports 1.2, and also when there are
                // no visible servers.
                if (!outdatedServers.isEmpty()) {
                    final Resources res = context.getResources();
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(null);
                    alert.setCancelable(false);
                    String header = res.getString(R.string.desktop_version_header);
                    String instructions = res.getString(R.string.desktop_version_instructions);

                    // Html.fromHtml renders the message as HTML: the header, a blank line, one
                    // indented, bulleted, bold line per server, and then the instructions and the
                    // trailer.
                    StringBuilder message = new StringBuilder(header);
                    message.append("<br /><br />");
                    for (final LocalServerStatus server : outdatedServers) {
                        message.append("&nbsp;&nbsp;&nbsp;&nbsp;<b>&bull; ");
                        message.append(server.getName());
                        message.append("</b><br />");
                    }
                    message.append("<br />");
                    message.append(instructions);
                    message.append(res.getString(R.string.desktop_version_trailer));

                    alert.setMessage(Html.fromHtml(message.toString()));
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
            }
        }.execute();
    }

    /**
     * Filters the visible-server list from ServerUtils, called with false as its third argument,
     * down to the servers that fail supportsAPIVersion("1.2"), keeping their original order.
     */
    private static List<LocalServerStatus> getOutdatedServers(Context context, IZumoService service) {
        List<LocalServerStatus> servers = ServerUtils.getVisibleServers(context, service, false);
        List<LocalServerStatus> outdated = new ArrayList<LocalServerStatus>(servers.size());
        for (LocalServerStatus server : servers) {
            if (!server.supportsAPIVersion("1.2")) {
                outdated.add(server);
            }
        }
        return outdated;
    }

    /**
     * The private constructor prevents instances; showIfNeeded is the only public entry point.
     */
    private DesktopVersionDialog() {};
}
