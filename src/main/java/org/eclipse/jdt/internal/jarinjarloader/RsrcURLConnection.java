package org.eclipse.jdt.internal.jarinjarloader;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * A URLConnection that reads the URL's decoded file path as a resource of the given class loader.
 */
public class RsrcURLConnection extends URLConnection {

	private ClassLoader classLoader;

	public RsrcURLConnection(URL url, ClassLoader classLoader) {
		super(url);
		this.classLoader = classLoader;
	}

	@Override
	public void connect() {
		// nothing to do here
	}

	@Override
	public InputStream getInputStream() throws UnsupportedEncodingException, MalformedURLException {
		// The path is percent-decoded first, so "%20" becomes a space before the resource lookup.
		String decodedPath = URLDecoder.decode(url.getFile(), "UTF-8");
		InputStream is = classLoader.getResourceAsStream(decodedPath);
		if (is == null) {
			// A missing resource is reported as a malformed URL rather than as a missing file.
			throw new MalformedURLException("Could not open InputStream for URL '" + url + "'");
		}
		return is;
	}

}
