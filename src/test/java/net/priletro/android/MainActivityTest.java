/*
 * Runs MainActivity under Robolectric and checks lookups, menu actions and database updates
 * against the bundled file and a local HTTP server started as a separate java process. waitFor
 * polls a condition while idling the main looper, so that work the activity posts gets to run. The
 * server process sits in a field that stopServer clears after every test, so a test that starts it
 * needs no cleanup of its own.
 */
package net.priletro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final File BUNDLED = new File("src/main/res/raw/ip.dat");
	static final String LOCAL = "127.0.0.1\n本机地址 本机地址\n==========\n";
	Process server;

	MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// the stand-in server, started as the README starts it
	void server(boolean up) throws Exception {
		if (up) {
			server = new ProcessBuilder("java", "stubs/IpServer.java").inheritIO().start();
			// Startup is asynchronous, so the test polls TCP connects to port 80 until one
			// succeeds, or fails once waitFor's limit runs out.
			waitFor(() -> {
				try (Socket s = new Socket("127.0.0.1", 80)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
		} else if (server != null) {
			server.destroy();
			// Waiting for the process to exit frees port 80 before a later test starts another
			// server.
			server.waitFor();
			server = null;
		}
	}

	@After
	public void stopServer() throws Exception {
		server(false);
	}

	// idles the main looper until done, for 20 s at most
	void waitFor(Callable<Boolean> done) throws Exception {
		// 200 tries of 100 ms give the 20 s bound, and the final assert fails the test if done is
		// still false.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	void menu(MainActivity a, int id, String toast) throws Exception {
		// Resetting first keeps a toast from an earlier call from satisfying this wait.
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(id);
		waitFor(() -> ShadowToast.showedToast(toast));
	}

	void assertOpens(MainActivity a, String uri) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	void lookup(MainActivity a, String addr) {
		a.edit1.setText(addr);
		a.button1.performClick();
	}

	@Test
	public void startShowsBundledDatabase() throws Exception {
		MainActivity a = start();
		assertEquals("IPLOOKUP(20140501)", a.getTitle().toString());
		assertArrayEquals(Files.readAllBytes(BUNDLED.toPath()),
				Files.readAllBytes(new File(a.getFilesDir(), "ip.dat").toPath()));
	}

	@Test
	public void lookupsStackNewestFirst() {
		MainActivity a = start();
		lookup(a, "1.2.3.4");
		lookup(a, "127.0.0.1");
		// The empty lookup adds nothing, and each result goes in ahead of the older ones.
		lookup(a, "");
		assertEquals(LOCAL + "1.2.3.4\n中国 福建 福州\n==========\n", a.text1.getText().toString());
	}

	@Test
	public void menuClearsAndOpensPages() {
		MainActivity a = start();
		lookup(a, "1.2.3.4");
		shadowOf(a).clickMenuItem(4097);
		assertEquals("", a.text1.getText().toString());
		shadowOf(a).clickMenuItem(4100);
		assertOpens(a, MainActivity.$17MON_FAQ);
		shadowOf(a).clickMenuItem(4101);
		assertOpens(a, MainActivity.$17MON);
		shadowOf(a).clickMenuItem(4102);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("IPLOOKUPDB V1.0", shadowOf(about).getTitle().toString());
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The about dialog's positive button opens the same page as the item before it.
		assertOpens(a, MainActivity.$17MON);
	}

	@Test
	public void findHoldsRangeEndsOnly() {
		IpLocation ip = new IpLocation(BUNDLED);
		String[] fuzhou = { "中国", "福建", "福州" };
		// Both ends of the range match; the address outside it, the one with an octet over 255 and
		// the one with three parts give no fields.
		assertArrayEquals(fuzhou, ip.find("1.2.0.0"));
		assertArrayEquals(fuzhou, ip.find("1.2.255.255"));
		assertEquals(0, ip.find("1.1.0.0").length);
		assertEquals(0, ip.find("1.2.3.256").length);
		assertEquals(0, ip.find("1.2.3").length);
	}

	@Test
	public void updateFetchesNewerDatabase() throws Exception {
		MainActivity a = start();
		// No server is listening yet, so the update fails and the title keeps the bundled version.
		menu(a, 4099, "更新失败，请保持网络畅通。");
		assertEquals("IPLOOKUP(20140501)", a.getTitle().toString());
		server(true);
		// the download can't be saved: the cache folder is a file
		File cache = a.getCacheDir();
		assertTrue(cache.delete() && cache.createNewFile());
		menu(a, 4099, "更新失败，请保持网络畅通。");
		assertEquals("IPLOOKUP(20140501)", a.getTitle().toString());
		assertArrayEquals(Files.readAllBytes(BUNDLED.toPath()),
				Files.readAllBytes(new File(a.getFilesDir(), "ip.dat").toPath()));
		assertTrue(cache.delete() && cache.mkdir());
		menu(a, 4099, "更新成功");
		assertEquals("IPLOOKUP(20141201)", a.getTitle().toString());
		lookup(a, "114.114.114.114");
		assertTrue(a.text1.getText().toString().startsWith("114.114.114.114\n中国 江苏 南京\n"));
		menu(a, 4099, "已经最新");
		server(false);
		// A new activity started after the server stops still shows the newer version.
		assertEquals("IPLOOKUP(20141201)", start().getTitle().toString());
	}

	@Test
	public void startUpdatesQuietly() throws Exception {
		server(true);
		MainActivity a = start();
		waitFor(() -> a.getTitle().toString().equals("IPLOOKUP(20141201)"));
		// An update run at start shows no toast, unlike one run from the menu.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void localIpLooksUpOwnAddress() throws Exception {
		MainActivity a = start();
		menu(a, 4098, "查询本机IP失败，请保持网络畅通。");
		server(true);
		shadowOf(a).clickMenuItem(4098);
		waitFor(() -> a.text1.getText().toString().equals(LOCAL));
		server(false);
		shadowOf(a).clickMenuItem(4098);
		// With the server stopped, this click must add the same entry again without any looper
		// idling.
		assertEquals(LOCAL + LOCAL, a.text1.getText().toString());
	}
}
