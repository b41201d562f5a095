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

	/**
	 * Always broadcasts NETWORK_STATUS; with a usable network it first broadcasts
	 * NOPROXY_INTERNET.
	 */
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		Intent intent1 = new Intent("NETWORK_STATUS");
		if(networkInfo != null)
		{
			if(networkInfo.isAvailable() || networkInfo.isConnected())
			{
				try
				{
					// The first proxy chosen for an HTTP URI stands for all traffic.
					java.net.Proxy proxy = (java.net.Proxy)ProxySelector.getDefault().select(new URI("http://google.com")).get(0);
					// PROXY_STATUS: 1 for an HTTP proxy, -1 for a direct connection
					if(proxy != Proxy.NO_PROXY && proxy.type() != Proxy.Type.DIRECT && proxy.type() != Proxy.Type.SOCKS)
					{
						// Only HTTP reaches here; a SOCKS proxy takes the else branch and is
						// reported as -1.
						if(proxy.type() == Proxy.Type.HTTP)
						{
							Intent intent2 = new Intent("NOPROXY_INTERNET");
							intent2.putExtra("PROXY_STATUS", 1);
							context.sendBroadcast(intent2);
						}
					} else
					{
						Intent intent3 = new Intent("NOPROXY_INTERNET");
						intent3.putExtra("PROXY_STATUS", -1);
						context.sendBroadcast(intent3);
					}
				}
				catch(URISyntaxException e)
				{
					e.printStackTrace();
				}
				// Set even if the proxy check throws, since it only needs the network state.
				intent1.putExtra("INTERNET_AVAILABLE", true);
			} else
			{
				intent1.putExtra("INTERNET_AVAILABLE", false);
			}
		} else
		{
			intent1.putExtra("INTERNET_AVAILABLE", false);
		}
		context.sendBroadcast(intent1);
	}
}
