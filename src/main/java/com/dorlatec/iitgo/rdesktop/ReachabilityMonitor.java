/*
 * Reacts to a connectivity broadcast by reading the active network and broadcasting NETWORK_STATUS
 * with an INTERNET_AVAILABLE flag. When a network is available or connected, it first asks the
 * default ProxySelector which proxy would carry an HTTP request and broadcasts NOPROXY_INTERNET
 * with PROXY_STATUS.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;

public class ReachabilityMonitor extends BroadcastReceiver
{

	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		Intent statusIntent = new Intent("NETWORK_STATUS");
		if(networkInfo != null)
		{
			if(networkInfo.isAvailable() || networkInfo.isConnected())
			{
				try
				{
					// No connection is opened: the URI is only used to look up the proxy, and the
					// first proxy in the returned list decides the status.
					Proxy proxy = ProxySelector.getDefault().select(new URI("http://google.com")).get(0);
					// PROXY_STATUS: 1 for an HTTP proxy, -1 for a direct connection
					if(proxy != Proxy.NO_PROXY && proxy.type() != Proxy.Type.DIRECT && proxy.type() != Proxy.Type.SOCKS)
					{
						// A SOCKS proxy takes the else branch below, so it is reported as -1 like
						// a direct connection.
						if(proxy.type() == Proxy.Type.HTTP)
						{
							Intent proxyIntent = new Intent("NOPROXY_INTERNET");
							proxyIntent.putExtra("PROXY_STATUS", 1);
							context.sendBroadcast(proxyIntent);
						}
					} else
					{
						Intent proxyIntent = new Intent("NOPROXY_INTERNET");
						proxyIntent.putExtra("PROXY_STATUS", -1);
						context.sendBroadcast(proxyIntent);
					}
				}
				catch(URISyntaxException e)
				{
					// If this is reached, no proxy broadcast is sent, but internet is still
					// reported as available.
					e.printStackTrace();
				}
				statusIntent.putExtra("INTERNET_AVAILABLE", true);
			} else
			{
				statusIntent.putExtra("INTERNET_AVAILABLE", false);
			}
		} else
		{
			statusIntent.putExtra("INTERNET_AVAILABLE", false);
		}
		// The status broadcast is sent on every path, after any proxy broadcast.
		context.sendBroadcast(statusIntent);
	}
}
