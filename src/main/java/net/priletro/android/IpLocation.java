/*
 * Loads a table of address ranges once, in the constructor, and answers lookups by scanning it in
 * order. Each data line's two addresses go through toLong into _ranges, with the rest of the line
 * kept at the same index in _fields. find converts its query the same way and returns the fields
 * of the first range holding it.
 */
package net.priletro.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

// the database: UTF-8 text, first line its version, then one range a line:
// first address, last address, location fields, all separated by tabs
public class IpLocation {
	int _version;
	ArrayList<long[]> _ranges = new ArrayList<long[]>();
	ArrayList<String[]> _fields = new ArrayList<String[]>();

	public IpLocation(File file) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "UTF-8"));
			// An empty file makes readLine return null and throws here; the catch below swallows
			// it, leaving version 0 and no ranges.
			_version = Integer.parseInt(br.readLine().trim());
			String line;
			while ((line = br.readLine()) != null) {
				String[] ss = line.split("\t");
				if (ss.length >= 2) {
					_ranges.add(new long[] { toLong(ss[0]), toLong(ss[1]) });
					_fields.add(Arrays.copyOfRange(ss, 2, ss.length));
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int version() {
		return _version;
	}

	public String[] find(String addr) {
		long ip = toLong(addr);
		// A query toLong rejects (-1) ends the loop at once, so find returns an empty array.
		for (int i = 0; ip >= 0 && i < _ranges.size(); i++) {
			if (_ranges.get(i)[0] <= ip && ip <= _ranges.get(i)[1]) {
				return _fields.get(i);
			}
		}
		return new String[0];
	}

	static long toLong(String addr) {
		long ip = -1;
		if (addr.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			ip = 0;
			for (String s : addr.split("\\.")) {
				int n = Integer.parseInt(s);
				ip = (ip < 0 || n > 255) ? -1 : ip << 8 | n;
			}
		}
		return ip;
	}
}
