/*
 * Wraps an IpLocation over the app-private ip.dat, seeding it from the bundled raw resource on
 * first use. Every method is synchronized, so lookups, version reads and update's
 * copy-then-replace of _ip never interleave.
 */
package net.priletro.android;

import android.content.Context;

import java.io.File;

public class IpLocationEx {
	Context _context;
	IpLocation _ip;

	public IpLocationEx(Context context) {
		_context = context;
		File file = file();
		if (file.exists() == false) {
			Common.raw2file(_context, R.raw.ip, file);
		}
		_ip = new IpLocation(file);
	}

	synchronized public int version() {
		return _ip.version();
	}

	synchronized public File file() {
		return new File(_context.getFilesDir(), "ip.dat");
	}

	synchronized public boolean update(File src) {
		boolean result = Common.copy(src, file(), true);
		if (result) {
			_ip = new IpLocation(src);
		} else {
			file().delete();
		}
		return result;
	}

	synchronized public String[] find(String addr) {
		return _ip.find(addr);
	}
}
