/*
 * Asks the default ProxySelector which proxy serves an http URI built from the target's location
 * and port, and returns true only when the first proxy has a socket address other than the target
 * itself.
 */
package com.ralnotro.middleware.misc;

import com.ralnotro.middleware.service.ProxyConnectionParameters;
import com.ralnotro.middleware.system.Url;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class ProxyHelper {
	
	public static boolean getDefaultProxySettings(Url url, ProxyConnectionParameters proxyConnectionParameters) {
		ProxySelector proxySelector = ProxySelector.getDefault();

		if (null == proxySelector) {
			return false;
		}

		try {
			List<Proxy> proxies = proxySelector.select(new URI("http://" + url.getLocation() + ":" + url.getPort()));
			if (null == proxies ||
					proxies.size() < 1) {
				return false;
			}
			// A DIRECT entry has a null address, which fails this test, so no proxy is reported.
			if (!(proxies.get(0).address() instanceof InetSocketAddress)) {
				return false;
			}
			InetSocketAddress proxyUri = (InetSocketAddress)proxies.get(0).address();
			// The parameters are filled before the final comparison, so they hold the selected
			// address even when false is returned.
			proxyConnectionParameters.proxyHost = proxyUri.getHostName();
			proxyConnectionParameters.proxyPort = proxyUri.getPort();

			// a selected "proxy" that is the target itself means a direct connection
			return !(url.getLocation().equals(proxyUri.getHostName()) && url.getPort() == proxyUri.getPort());

		} catch (URISyntaxException e) {
			return false;
		}
	}
}
